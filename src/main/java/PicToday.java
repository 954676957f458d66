/*
 * Downloads and shows today's weather picture for one of six regions. The selection form offers an
 * exclusive region list. Get starts a thread whose run clears the result form, maps the selected
 * index to an image address, loads and decodes the image through loadImage, and switches to the
 * result form. Any exception from the connection, the read or the decoding is caught in run and
 * reported by appending "Network error" to the selection form. Back returns to the selection form.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class PicToday extends MIDlet implements CommandListener, Runnable
{
	private Display display;
	private Form selectForm, resultForm;
	private Command exitCommand, getCommand, backCommand;
	private ChoiceGroup regionChoice;
	
	/**
	 * This field holds the address of the current request and is overwritten on every run.
	 */
	String imageUrl = null;
	
	private Ticker selectTicker = new Ticker("Select a region and press \"Get\", CroWeather 1.0.3, Meteorological and Hydrological Service & Faculty of Electrical Engineering and Computing");
	private Ticker resultTicker = new Ticker("CroWeather 1.0.3, Meteorological and Hydrological Service & Faculty of Electrical Engineering and Computing");
	private Thread fetchThread;
	
	public PicToday()
	{
		display = Display.getDisplay(this);
		getCommand = new Command("Get", Command.SCREEN, 1);
		exitCommand = new Command("Exit", Command.EXIT, 1);
		
		selectForm = new Form("");
		selectForm.addCommand(getCommand);
		selectForm.addCommand(exitCommand);
        
		// The position of each entry picks the image file in run, so reordering the entries here
		// changes which picture each name loads.
		regionChoice = new ChoiceGroup("Picture for today", ChoiceGroup.EXCLUSIVE);
 
		regionChoice.append("Central Cro", null);
		regionChoice.append("Eastern Cro", null);
		regionChoice.append("G.kotar & Lika", null);
		regionChoice.append("Northern Adriatic", null);
		regionChoice.append("Central Adriatic", null);
		regionChoice.append("Southern Adriatic", null);
		selectForm.append(regionChoice);
        
		selectForm.setCommandListener(this);
		
		resultForm = new Form("");
		resultForm.setTicker(resultTicker);
		selectForm.setTicker(selectTicker);
		backCommand = new Command("Back", Command.BACK, 1);
		resultForm.addCommand(backCommand);
		resultForm.setCommandListener(this);
	}

	public void startApp()
	{
		display.setCurrent(selectForm);
	}
	
	public void pauseApp() {}
	public void destroyApp(boolean unconditional) {}

	public synchronized void run()
	{
		Image picture = null;
		
		// The previous picture is removed before loading, so it is gone even when the new load
		// fails.
		if(resultForm.size() > 0)
		{
			for(int i=resultForm.size()-1; i>=0; i--)
				resultForm.delete(i);
		}
		
		try
		{
			// There are six branches for the six entries; for example, index 1, Eastern Cro, loads
			// ist.png.
			if(regionChoice.getSelectedIndex() == 0)
				imageUrl = "http://203.0.113.20/~user/sre.png";
			else if(regionChoice.getSelectedIndex() == 1)
				imageUrl = "http://203.0.113.20/~user/ist.png";
			else if(regionChoice.getSelectedIndex() == 2)
				imageUrl = "http://203.0.113.20/~user/gor.png";
			else if(regionChoice.getSelectedIndex() == 3)
				imageUrl = "http://203.0.113.20/~user/sja.png";
			else if(regionChoice.getSelectedIndex() == 4)
				imageUrl = "http://203.0.113.20/~user/srja.png";
			else if(regionChoice.getSelectedIndex() == 5)
				imageUrl = "http://203.0.113.20/~user/jja.png";
			
			// loadImage throws on a connection, read or decoding failure, and that exception skips
			// straight to the catch below. The result form is shown only after loading completes.
			if ( (picture = loadImage(imageUrl)) != null )
			{
				resultForm.append(picture);
			}
			
			display.setCurrent(resultForm);
		}
		catch (Exception e)
		{
			// The user stays on the selection form, which gains one more message item for each
			// failure.
			selectForm.append("Network error");
			System.err.println("Msg: " + e.toString());
		}
	}

	public void commandAction(Command cmd, Displayable disp)
	{
		if(cmd == exitCommand)
		{
			destroyApp(false);
			notifyDestroyed();
		}
		else if(cmd == getCommand)
		{
			// Each Get starts its own thread; run is synchronized, so overlapping requests take
			// turns, each replacing the picture before it.
			new Thread(this).start();
		}
		else if(cmd == backCommand)
			display.setCurrent(selectForm);
	}
	
	/**
	 * Reads the whole resource at url into memory and decodes it as an image. Connector.open is
	 * outside the try, so if it throws there is nothing to close. Once it is open, the stream and
	 * the connection are both closed in finally whether or not reading succeeds.
	 */
	private Image loadImage(String url) throws IOException
	{
		ContentConnection c = (ContentConnection) Connector.open(url);
		DataInputStream dis = null;
		Image newImage = null;
 
		try
		{
			dis = c.openDataInputStream();
			// getLength is -1 when the server sends no length. A known length allocates the array
			// once, and readFully throws if the stream ends early.
			int length = (int) c.getLength();
			byte[] imageData = null;
 
			if (length != -1)
			{
				imageData = new byte[length];
				dis.readFully(imageData);
			}
			else
			{ // Content length is unavailable
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int ch;
				// With no length, bytes are copied one at a time until end of stream.
				while ((ch = dis.read()) != -1)
				baos.write(ch);
				imageData = baos.toByteArray();
				baos.close();
			}
 
			// Create the image from the byte array
			newImage = Image.createImage(imageData, 0, imageData.length);
		}
		finally
		{
			// Clean up
			if (dis != null) dis.close();
			// The connection is closed after its stream, and an IOException from either close
			// propagates to run.
			if (c != null) c.close();
		}
		return newImage;
	}
}

/*
 * Downloads and shows tomorrow's weather picture for a region picked from six choices. The
 * selection form holds an exclusive region list. Get starts a thread whose run empties the result
 * form, turns the selected index into an image address, and has loadImage read and decode the
 * image before the result form is displayed. If a connection, read or decoding error is thrown,
 * run catches it and appends "Network error" to the selection form, which stays on screen. Back
 * switches to the selection form, and the choice is kept.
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

public class PicTomorrow extends MIDlet implements CommandListener, Runnable
{
	private Display display;
	private Form selectForm, resultForm;
	private Command exitCommand, getCommand, backCommand;
	private ChoiceGroup regionChoice;
	
	/**
	 * This field is rewritten by each run with the address being loaded.
	 */
	String imageUrl = null;
	private Ticker selectTicker = new Ticker("Select a region and press \"Get\", CroWeather 1.0.3, Meteorological and Hydrological Service & Faculty of Electrical Engineering and Computing");
	private Ticker resultTicker = new Ticker("CroWeather 1.0.3, Meteorological and Hydrological Service & Faculty of Electrical Engineering and Computing");
	private Thread fetchThread;
	
	public PicTomorrow()
	{
		display = Display.getDisplay(this);
		getCommand = new Command("Get", Command.SCREEN, 1);
		exitCommand = new Command("Exit", Command.EXIT, 1);
		
		selectForm = new Form("");
        
		// The list order decides which image each entry requests, so the entries must stay in step
		// with the branches in run.
		regionChoice = new ChoiceGroup("Picture for tomorrow", ChoiceGroup.EXCLUSIVE);

		regionChoice.append("Central Cro", null);
		regionChoice.append("Eastern Cro", null);
		regionChoice.append("G.kotar & Lika", null);
		regionChoice.append("Northern Adriatic", null);
		regionChoice.append("Central Adriatic", null);
		regionChoice.append("Southern Adriatic", null);
		selectForm.append(regionChoice);
        
		selectForm.addCommand(getCommand);
		selectForm.addCommand(exitCommand);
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
		
		// The old picture is cleared first, so after a failed load the result form is empty.
		if(resultForm.size() > 0)
		{
			for(int i=resultForm.size()-1; i>=0; i--)
				resultForm.delete(i);
		}
		
		try
		{
			// Each index has its own file. For example, index 3, Northern Adriatic, maps to
			// sja2.png, and index 5 maps to jja2.png.
			if(regionChoice.getSelectedIndex() == 0)
				imageUrl = "http://203.0.113.20/~user/sre2.png";
			else if(regionChoice.getSelectedIndex() == 1)
				imageUrl = "http://203.0.113.20/~user/ist2.png";
			else if(regionChoice.getSelectedIndex() == 2)
				imageUrl = "http://203.0.113.20/~user/gor2.png";
			else if(regionChoice.getSelectedIndex() == 3)
				imageUrl = "http://203.0.113.20/~user/sja2.png";
			else if(regionChoice.getSelectedIndex() == 4)
				imageUrl = "http://203.0.113.20/~user/srja2.png";
			else if(regionChoice.getSelectedIndex() == 5)
				imageUrl = "http://203.0.113.20/~user/jja2.png";
			
			// Any exception from loadImage skips the display switch and goes to the catch, so the
			// result form appears only after a completed load.
			if ( (picture = loadImage(imageUrl)) != null )
			{
				resultForm.append(picture);
			}
			
			display.setCurrent(resultForm);
		}
		catch (Exception e)
		{
			// Failures are stacked as extra items under the region list, and nothing removes them.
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
	 * Fetches every byte at url and turns them into an image. If Connector.open throws, no
	 * connection exists and the exception propagates at once. After it opens, finally closes the
	 * stream and then the connection on both success and failure.
	 */
	private Image loadImage(String url) throws IOException
	{
		ContentConnection c = (ContentConnection) Connector.open(url);
		DataInputStream dis = null;
		Image newImage = null;
		
		try
		{
			dis = c.openDataInputStream();
			// A length of -1 means the server gave none. Otherwise the buffer is sized exactly,
			// and readFully throws an exception if fewer bytes arrive.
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
				// With an unknown length, the stream is read byte by byte into a growing buffer
				// until end of stream.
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
			// Exceptions from closing are not caught here, so they reach run and are reported as a
			// network error.
			if (c != null) c.close();
		}
		return newImage;
	}
}

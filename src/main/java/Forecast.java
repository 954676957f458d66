/*
 * Fetches a text weather forecast in one of four languages. The selection form holds an exclusive
 * language list. Get starts a thread whose run turns the selected index into both the request
 * parameter and a heading, clears the result form, downloads the reply and shows it under the
 * heading. Errors are appended to the selection form instead. Back returns to the selection form,
 * and run is synchronized, so overlapping requests take turns on the result form.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class Forecast extends MIDlet implements CommandListener, Runnable
{
	private Display display;
	private Form selectForm, resultForm;
	private Command getCommand, exitCommand, backCommand;
	
	private ChoiceGroup languageChoice;
	
	private Ticker selectTicker = new Ticker("Select an option and press \"Get\", CroWeather 1.0.3, Meteorological and Hydrological Service & Faculty of Electrical Engineering and Computing");
	private Ticker resultTicker = new Ticker("CroWeather 1.0.3, Meteorological and Hydrological Service & Faculty of Electrical Engineering and Computing");
	private Thread fetchThread;
	
	public Forecast()
	{
		display = Display.getDisplay(this);
		getCommand = new Command("Get", Command.SCREEN, 2);
		exitCommand = new Command("Exit", Command.EXIT, 1);
		
		selectForm = new Form("");
		
		// The order of the entries matters: index 0 to 3 is sent as the request parameter and also
		// picks the heading in run.
		languageChoice = new ChoiceGroup("Select language:", ChoiceGroup.EXCLUSIVE);
		
		languageChoice.append("English", null);
		languageChoice.append("Croatian", null);
		languageChoice.append("German", null);
		languageChoice.append("Italian", null);
		
		selectForm.setTicker(selectTicker);
		selectForm.append(languageChoice);
		selectForm.addCommand(exitCommand);
		selectForm.addCommand(getCommand);
		selectForm.setCommandListener(this);
		
		resultForm = new Form("");
		resultForm.setTicker(resultTicker);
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
		HttpConnection c = null;
		InputStream is = null;
		String url = null, heading = null;
		
		// For example, choosing German gives index 2, the request parameter br=2 and the heading
		// "Forecast in German:".
		url = "http://203.0.113.10/meteo/mobil/engl.php?br=" + languageChoice.getSelectedIndex();
		
		// The four branches follow the entry order above, so adding a language needs both a new
		// entry and a new branch here.
		if(languageChoice.getSelectedIndex() == 0) heading = "Forecast in English:";
		else if(languageChoice.getSelectedIndex() == 1) heading = "Forecast in Croatian:";
		else if(languageChoice.getSelectedIndex() == 2) heading = "Forecast in German:";
		else if(languageChoice.getSelectedIndex() == 3) heading = "Forecast in Italian:";
		
		try
		{
			// The previous forecast is removed before connecting, even if this request then fails.
			if(resultForm.size() > 0)
			{
				for(int i=resultForm.size()-1; i>=0; i--)
					resultForm.delete(i);
			}
			
			c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.GET);
			if(c.getResponseCode()== HttpConnection.HTTP_OK)
			{
				is = c.openInputStream();
				String message = null;
 
				// A reply that declares an empty body reports "Unable to read data" on the
				// selection form.
				if (c.getLength() != 0)
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] readBuffer = new byte[1000];
					int bytesRead = 0;
					// The loop reads chunks of up to 1000 bytes until end of stream, which also
					// handles replies whose length is unknown (-1).
					while ((bytesRead = is.read(readBuffer)) != -1)
					{
						bos.write(readBuffer, 0, bytesRead);
					}
					
					bos.close();
					message = new String(bos.toByteArray());
					
					// The heading goes on its own line above the reply, and both become one string
					// item.
					resultForm.append(heading+"\n" +message);
					display.setCurrent(resultForm);
				}
				else selectForm.append("Unable to read data");
			}
			else selectForm.append("Network error");
		}
		catch(Exception e)
		{
			// Each failure adds another message under the language list, and these items are never
			// cleared.
			selectForm.append("Network error");
			System.out.println(e.toString());
		}
		finally
		{
			try
			{
				if (is != null) is.close();
				if (c != null) c.close();
			}
			catch(Exception e)
			{
			}
		}
	}
	
	public void commandAction(Command cmd, Displayable disp)
	{
		// The download runs on a new thread so the command callback returns at once.
		if(cmd == getCommand)
		{
			new Thread(this).start();
		}
		else if(cmd == backCommand)
			display.setCurrent(selectForm);
		else if(cmd == exitCommand)
		{
			destroyApp(false);
			notifyDestroyed();
		}
	}
}

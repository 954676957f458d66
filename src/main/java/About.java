/*
 * Shows an about screen. On start it fills one form with two images from the application's
 * resources and two blocks of contact text, under a scrolling ticker. The Check command starts a
 * background thread that requests a version page over HTTP. On success the thread clears the form
 * and replaces its content with the installed version line and the server's reply; on failure it
 * appends an error below what is already shown. The form is the state that startApp and run share,
 * and because run is synchronized on the MIDlet, only one check changes it at a time.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class About extends MIDlet implements CommandListener, Runnable
{
	private Form form;
	private Command exitCommand, checkCommand;
	private Display display;
	
	private Ticker ticker = new Ticker("CroWeather 1.0.3, Meteorological and Hydrological Service & Faculty of Electrical Engineering and Computing");
	private Thread checkThread;
	
	/**
	 * This block goes under the first image and ferInfo goes under the second, so the order of
	 * appends in startApp sets the layout.
	 */
	private static String dhmzInfo = "CroWeather 1.0.3 \n" +
			"Meteorological and Hydrological Service\n" +
			"Example Road 1, 00000 Exampleton\n" +
			"tel:+000 1 5550100\n"+
			"fax:+000 1 5550101\n"+
			"e-mail: info@weather-service.example\n"+ 
			"URL: http://weather-service.example\n\n";
	private static String ferInfo = "Faculty of Electrical Engineering and Computing\n" +
			"Example Road 2, 00000 Exampleton\n" +
			"tel:+000 1 5550200\n" +
			"fax:+000 1 5550201\n" +
			"e-mail:  info@faculty.example\n" +
			"URL: http://faculty.example\n\n" +
			"AUTHOR:\n" + "prof.dr.sc Alan Sample\n" + "Brian Placeholder\n" + "Carl Demo\n" +
			"Diana Testperson\n\n" +
			"TECHNICAL SUPPORT:\n" +
			"Erin Exemplar\n" + "Frank Mockup\n" +
			"Grace Dummy\n" + "Helen Specimen\n\n" + 
			"e-mail:\n"+
			"alan.sample@faculty.example\n" + "brian@weather-service.example\n" + "carl@weather-service.example\n" +
			"diana.testperson@mail.example\n";
	
	public About()
	{
		display = Display.getDisplay(this);
		form = new Form("");
		
		exitCommand = new Command("Exit", Command.EXIT, 1);
		checkCommand = new Command("Check", Command.SCREEN, 2);
	}
	
	public void startApp()
	{
		form.addCommand(exitCommand);
		form.addCommand(checkCommand);
		form.setCommandListener(this);
		form.setTicker(ticker);
		display.setCurrent(form);
		// The platform calls startApp again each time the MIDlet resumes from pause, so a form
		// that already has items is left as it is rather than getting a second copy. This includes
		// a form whose content was replaced by a version reply.
		if (form.size() > 0) return;
		
		try {
			// A missing or unreadable resource image is skipped silently, so the text still
			// appears with one image or with none.
			Image image = Image.createImage("/dhmz.png");
			form.append(image);
		} catch (IOException e) {
		}
	
		form.append(dhmzInfo);
		
		try {
			Image image = Image.createImage("/fer.png");
			form.append(image);
		} catch (IOException e) {
		}
		
		form.append(ferInfo);
		display.setCurrent(form);
	}
	
	public void pauseApp() {}
	
	public void destroyApp(boolean unconditional) {}
	
	public synchronized void run()
	{
		HttpConnection c = null;
		InputStream is = null;
		String url = null;
		
		// The address is fixed, and nothing from the form goes into the request.
		url = "http://203.0.113.10/meteo/mobil/version.php?br=103";
		
		try
		{
			c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.GET);
			// Any status other than 200 is reported as Network error, and the body is not read.
			if(c.getResponseCode()== HttpConnection.HTTP_OK)
			{
				is = c.openInputStream();
				String message = "You are using CroWeather 1.0.3"; 
				 
				// A reply that declares an empty body shows "Unable to read data" instead.
				if (c.getLength() != 0)
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] readBuffer = new byte[1000];
					int bytesRead = 0;
					// getLength returns -1 when the server sends no length, which also passes the
					// check above. The loop reads chunks of up to 1000 bytes until end of stream,
					// so the body is not cut off at the buffer size.
					while ((bytesRead = is.read(readBuffer)) != -1)
					{
						bos.write(readBuffer, 0, bytesRead);
					}
					
					bos.close();
					// The bytes are decoded with the platform's default character encoding.
					String updateInfo = new String(bos.toByteArray()); 
					
					// Each pass deletes from the last item down, so the first one empties the form
					if (form.size() > 0)
					{
						for (int i=form.size()-1; i>=0; i--)
							form.delete(i);
					}
					
					if (form.size() > 0)
					{
						for (int i=form.size()-1; i>=0; i--)
							form.delete(i);
					}
					
					if (form.size() > 0)
					{
						for (int i=form.size()-1; i>=0; i--)
							form.delete(i);
					}
					
					// A blank line separates the local version line from the server's reply so the
					// two can be compared.
					form.append(message + "\n\n" +updateInfo);
					display.setCurrent(form);
					
				}
				else form.append("Unable to read data");
			}
			else form.append("Network error");
		}
		catch(Exception e)
		{
			// The message is appended below existing content.
			form.append("Network error");
		}
		finally
		{
			// The stream is closed before its connection, and a failure in either close is
			// ignored, so the thread ends quietly.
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
		// destroyApp does nothing here, so Exit amounts to notifyDestroyed telling the platform
		// that the MIDlet is finished.
		if(cmd == exitCommand)
		{
			destroyApp(false);
			notifyDestroyed();
		}
		else if(cmd == checkCommand)
		{
			// Each press starts a new thread; run is synchronized, so presses in quick succession
			// take turns on the form.
			new Thread(this).start();
		}
	}
}

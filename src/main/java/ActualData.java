/*
 * Fetches current weather observations for a chosen station and shows them as text. The selection
 * form lists 28 places in an exclusive choice group. Get starts a thread whose run builds the
 * request from the selected index, clears the result form, downloads the reply and switches to the
 * result form. Back returns to the selection form with the choice kept. Errors are appended to the
 * selection form, which stays on screen. Because run is synchronized, requests from repeated
 * presses run one after another over the same result form.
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

public class ActualData extends MIDlet implements CommandListener, Runnable
{
	private Display display;
	private Form selectForm, resultForm;
	private Command getCommand, exitCommand, backCommand;
	
	private ChoiceGroup cityChoice;
	
	private Ticker selectTicker = new Ticker("Select an option and press \"Get\", CroWeather 1.0.3, Meteorological and Hydrological Service & Faculty of Electrical Engineering and Computing");
	private Ticker resultTicker = new Ticker("CroWeather 1.0.3, Meteorological and Hydrological Service & Faculty of Electrical Engineering and Computing");
	private Thread fetchThread;
	
	public ActualData()
	{
		display = Display.getDisplay(this);
		getCommand = new Command("Get", Command.SCREEN, 2);
		exitCommand = new Command("Exit", Command.EXIT, 1);
		
		selectForm = new Form("");
		// Each name's position is sent to the server as it is, so adding, removing or reordering
		// entries changes which station an entry requests; the indices run from 0 to 27.
		cityChoice = new ChoiceGroup("Select City:", ChoiceGroup.EXCLUSIVE);
		
		cityChoice.append("Zagreb", null);
		cityChoice.append("Zg-Sljeme", null);
		cityChoice.append("Slavonski Brod", null);
		cityChoice.append("Osijek", null);
		cityChoice.append("Bilogora", null);
		cityChoice.append("Daruvar", null);
		cityChoice.append("Gradiste", null);
		cityChoice.append("Karlovac", null);
		cityChoice.append("Sisak", null);
		cityChoice.append("Gospic", null);
		cityChoice.append("Knin", null);
		cityChoice.append("Zavizan", null);
		cityChoice.append("Pula", null);
		cityChoice.append("Rovinj", null);
		cityChoice.append("Mali Losinj", null);
		cityChoice.append("Rab", null);
		cityChoice.append("Rijeka", null);
		cityChoice.append("Senj", null);
		cityChoice.append("Zadar", null);
		cityChoice.append("Mljet", null);
		cityChoice.append("Sibenik", null);
		cityChoice.append("Split", null);
		cityChoice.append("Bol", null);
		cityChoice.append("Hvar", null);
		cityChoice.append("Komimza", null);
		cityChoice.append("Kornati", null);
		cityChoice.append("Lastovo", null);
		cityChoice.append("Dubrovnik", null);
		selectForm.append(cityChoice);
		
		selectForm.setTicker(selectTicker);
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
		String url = null;
		
		// For example, the fourth entry, Osijek, has index 3 and gives br=3.
		url = "http://203.0.113.10/meteo/mobil/actualdata.php?br=" + cityChoice.getSelectedIndex();
		
		try
		{
			// Earlier results are removed before connecting, so a failed request leaves nothing
			// from the previous station in the result form.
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
 
				// A reply that declares an empty body gets "Unable to read data" on the selection form.
				if (c.getLength() != 0)
				{
					ByteArrayOutputStream bos = new ByteArrayOutputStream();
					byte[] readBuffer = new byte[1000];
					int bytesRead = 0;
					// This also covers replies with an unknown length (-1): chunks of up to 1000
					// bytes are read until end of stream, and bytes are decoded with the
					// platform's default encoding.
					while ((bytesRead = is.read(readBuffer)) != -1)
					{
						bos.write(readBuffer, 0, bytesRead);
					}
					
					bos.close();
					message = new String(bos.toByteArray());
					
					// The whole reply becomes a single string item. The result form is shown only
					// after data has arrived, so on any error the user stays on the selection
					// form.
					resultForm.append(message);
					display.setCurrent(resultForm);
				}
				else selectForm.append("Unable to read data");
			}
			else selectForm.append("Network error");
		}
		catch(Exception e)
		{
			// Each failure adds one more message item under the choice group, and nothing here
			// removes these items later.
			selectForm.append("Network error");
			System.out.println(e.toString());
		}
		finally
		{
			try
			{
				// The stream is closed before the connection, and close failures are ignored.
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
		// Each press starts a fresh thread, so the network wait happens outside the command
		// callback.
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

/*
 * Runs each MIDlet through the headless emulator against a local WeatherServer that it reaches as
 * an HTTP proxy. The server starts once per class on a free port. Before each test the proxy
 * system properties are pointed at it and chunked replies are restored. A test launches a MIDlet
 * by class name, takes its current Form, presses commands by label, and polls the form until the
 * MIDlet's own thread has updated it. Some tests switch WeatherServer.declareLength between
 * requests, so each screen is checked with both chunked and length-declared replies.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ServerSocket;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import com.sun.net.httpserver.HttpServer;

/**
 * Starts each MIDlet in the handset's headless mode and presses its commands as a user would,
 * with the handset's HTTP proxy pointed at the weather service stand-in.
 */
public class SuiteTest
{
	private static HttpServer server;
	
	@BeforeClass
	public static void startServer() throws Exception
	{
		// Port 0 lets the system pick a free port, and 103 makes the server call version 1.0.3 the
		// newest, which the About assertions expect.
		server = WeatherServer.start(0, 103);
	}
	
	@AfterClass
	public static void stopServer()
	{
		server.stop(0);
	}
	
	@Before
	public void proxyToServer()
	{
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		// The flag is static and some tests set it to true, so it is reset here to keep results
		// independent of test order.
		WeatherServer.declareLength = false;
	}
	
	@Test
	public void aboutShowsLogosAndTexts() throws Exception
	{
		Form form = start("About");
		waitFor(() -> form.size() == 4);
		assertTrue(form.get(0) instanceof ImageItem);
		assertTrue(text(form, 1).startsWith("CroWeather 1.0.3 \nMeteorological and Hydrological Service"));
		assertTrue(form.get(2) instanceof ImageItem);
		assertTrue(text(form, 3).startsWith("Faculty of Electrical Engineering and Computing"));
	}
	
	@Test
	public void aboutCheckShowsVersionReply() throws Exception
	{
		Form form = start("About");
		waitFor(() -> form.size() == 4);
		press("Check");
		waitFor(() -> form.size() == 1 && text(form, 0).startsWith("You are using"));
		assertEquals("You are using CroWeather 1.0.3\n\nYour version is the newest.", text(form, 0));
		// The second reply has the same text, so the wait below tells it apart by the identity of
		// the new item.
		Object first = form.get(0);
		WeatherServer.declareLength = true;
		press("Check");
		waitFor(() -> form.size() == 1 && form.get(0) != first);
		assertEquals("You are using CroWeather 1.0.3\n\nYour version is the newest.", text(form, 0));
	}
	
	@Test
	public void actualDataShowsOnlyTheLastStation() throws Exception
	{
		Form select = start("ActualData");
		// Index 0 is Zagreb and index 27 is Dubrovnik.
		Form result = get(select, 0);
		assertTrue(text(result, 0).startsWith("Zagreb\nTemperature: "));
		press("Back");
		waitFor(() -> display().getCurrent() == select);
		WeatherServer.declareLength = true;
		get(select, 27);
		// This checks the first result form again, so it passes only if the MIDlet shows that same
		// form again with Zagreb replaced rather than appended.
		assertEquals(1, result.size());
		assertTrue(text(result, 0).startsWith("Dubrovnik\nTemperature: "));
	}
	
	@Test
	public void forecastShowsChosenLanguage() throws Exception
	{
		Form select = start("Forecast");
		Form result = get(select, 2);
		assertEquals(1, result.size());
		assertTrue(text(result, 0).startsWith("Forecast in German:\nIm Norden meist bewoelkt"));
		press("Back");
		waitFor(() -> display().getCurrent() == select);
		WeatherServer.declareLength = true;
		get(select, 3);
		assertEquals(1, result.size());
		assertTrue(text(result, 0).startsWith("Forecast in Italian:\nNuvoloso al nord"));
	}
	
	@Test
	public void picturesShowChosenRegionAndDay() throws Exception
	{
		// For example, region 1 of PicToday must show the picture named ist, and region 5 of
		// PicTomorrow must show jja2.
		assertPicture("PicToday", 1, "ist");
		assertPicture("PicTomorrow", 5, "jja2");
		Form select = start("PicToday");
		press("Get");
		press("Get");
		// Pressing Get twice starts two fetches, so this waits until no thread is running PicToday
		// code, meaning both have ended, before counting items.
		waitFor(() -> display().getCurrent() != select && Thread.getAllStackTraces().values().stream()
				.flatMap(Arrays::stream).noneMatch(frame -> frame.getClassName().equals("PicToday")));
		// One item means the second fetch did not add a second image to the form.
		assertEquals(1, ((Form) display().getCurrent()).size());
	}
	
	@Test
	public void networkErrorIsAppendedToPressedForm() throws Exception
	{
		// Opening and then closing a socket yields a port with nothing listening, so every proxied
		// request fails to connect.
		try (ServerSocket closed = new ServerSocket(0))
		{
			System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
		}
		Form about = start("About");
		waitFor(() -> about.size() == 4);
		press("Check");
		// The error is appended after the four existing items, so it becomes item 4.
		waitFor(() -> about.size() == 5);
		assertEquals("Network error", text(about, 4));
		for (String name : new String[] {"ActualData", "Forecast"})
		{
			Form select = start(name);
			press("Get");
			waitFor(() -> select.size() == 2);
			assertEquals("Network error", text(select, 1));
			assertSame(select, display().getCurrent());
		}
	}
	
	private static void assertPicture(String midlet, int region, String name) throws Exception
	{
		// The selection index chooses the region, and the fetched picture is the first item of the
		// result form.
		Image shown = ((ImageItem) get(start(midlet), region).get(0)).getImage();
		byte[] png = WeatherServer.picture(name);
		// Decoded pixels are compared, not PNG bytes, because the screen holds only a decoded
		// Image.
		assertArrayEquals(pixels(Image.createImage(png, 0, png.length)), pixels(shown));
	}
	
	private static int[] pixels(Image image)
	{
		int[] rgb = new int[image.getWidth() * image.getHeight()];
		// A scan length equal to the width fills the array row by row with no gaps.
		image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		return rgb;
	}
	
	/** Chooses an entry of the selection form's list, presses Get and waits for the result form. */
	private static Form get(Form select, int index) throws Exception
	{
		((ChoiceGroup) select.get(0)).setSelectedIndex(index, true);
		press("Get");
		waitFor(() -> display().getCurrent() != select);
		return (Form) display().getCurrent();
	}
	
	private static Form start(String midlet) throws Exception
	{
		Headless.main(new String[] {midlet});
		// The class-name check skips the previous test's MIDlet, which can still be registered
		// with the bridge just after the launch.
		waitFor(() -> MIDletBridge.getMIDletAccess() != null && MIDletBridge.getMIDletAccess().midlet.getClass().getName().equals(midlet)
				&& display() != null && display().getCurrent() != null);
		return (Form) display().getCurrent();
	}
	
	private static void press(String label)
	{
		Displayable current = display().getCurrent();
		// This looks only at commands of the screen now shown, and the first one whose label
		// matches is delivered as if the user had pressed it.
		for (Object ui : display().getCurrentUI().getCommandsUI())
		{
			Command command = ((CommandUI) ui).getCommand();
			if (command.getLabel().equals(label))
			{
				display().commandAction(command, current);
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}
	
	private static String text(Form form, int index)
	{
		// A non-text item throws ClassCastException here, which waitFor treats as not ready yet.
		return ((StringItem) form.get(index)).getText();
	}
	
	private static DisplayAccess display()
	{
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}
	
	/** Waits up to ten seconds; a form read while the MIDlet's thread changes it counts as not yet. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException
	{
		// The check runs 100 times, with 100 ms between tries.
		for (int i = 0; i < 100; i++)
		{
			try
			{
				if (condition.getAsBoolean()) return;
			}
			catch (RuntimeException e)
			{
			}
			Thread.sleep(100);
		}
		fail("timed out");
	}
}

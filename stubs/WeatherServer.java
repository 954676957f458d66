/*
 * Stand-in for the weather service's server, which can't be had here. It listens on 127.0.0.1 and
 * is reached as the handset's HTTP proxy, so it sees full URLs and routes by their path. Observations
 * and forecasts come from the data files beside it; pictures are drawn for each request.
 *
 * Run from the project's root: java stubs/WeatherServer.java PORT [NEWEST_VERSION]
 */
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class WeatherServer
{
	private static final Pattern NUMBERED = Pattern.compile("/meteo/mobil/(version|actualdata|engl)\\.php");
	private static final Pattern NUMBER = Pattern.compile("br=(\\d+)");
	private static final Pattern PICTURE = Pattern.compile("/~user/((sre|ist|gor|sja|srja|jja)2?)\\.png");
	
	/** Set, replies declare their length (Content-Length); else they are sent chunked, with none. */
	public static boolean declareLength;
	
	/** Starts the stand-in on the port (0 for a free one); Check compares with the newest version. */
	public static HttpServer start(int port, int newest) throws IOException
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try
			{
				byte[] reply = answer(exchange.getRequestURI().getRawPath(), exchange.getRequestURI().getRawQuery(), newest);
				exchange.sendResponseHeaders(reply == null ? 404 : 200, reply == null ? -1 : declareLength ? reply.length : 0);
				if (reply != null)
				{
					OutputStream os = exchange.getResponseBody();
					os.write(reply);
					os.close();
				}
			}
			finally
			{
				exchange.close();
			}
		});
		server.start();
		return server;
	}
	
	/** The reply body for a path and query, or null where nothing is known by that name or number. */
	private static byte[] answer(String path, String query, int newest) throws IOException
	{
		Matcher m = PICTURE.matcher(path);
		if (m.matches()) return picture(m.group(1));
		m = NUMBERED.matcher(path);
		Matcher br = NUMBER.matcher(query == null ? "" : query);
		if (!m.matches() || !br.matches()) return null;
		int number = Integer.parseInt(br.group(1));
		String text;
		if (m.group(1).equals("version"))
			text = number < newest ? "A newer version, " + dotted(newest) + ", is available." : "Your version is the newest.";
		else
		{
			List<String> lines = Files.readAllLines(Paths.get("stubs", m.group(1).equals("engl") ? "forecast.txt" : "actualdata.txt"));
			if (number >= lines.size()) return null;
			text = lines.get(number).replace("|", "\n");
		}
		return text.getBytes(StandardCharsets.US_ASCII);
	}
	
	/** 103 reads 1.0.3, as the suite names its version. */
	private static String dotted(int version)
	{
		return String.join(".", String.valueOf(version).split(""));
	}
	
	/** A PNG that shows the picture's name, so the screen tells which one came back. */
	public static byte[] picture(String name) throws IOException
	{
		BufferedImage image = new BufferedImage(120, 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(name.endsWith("2") ? new Color(0xFFE0A0) : new Color(0xA0D0FF));
		g.fillRect(0, 0, 120, 60);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		g.drawString(name, 10, 38);
		g.dispose();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ImageIO.write(image, "png", bos);
		return bos.toByteArray();
	}
	
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 103);
		System.out.println("Weather service stand-in on 127.0.0.1:" + server.getAddress().getPort());
	}
}

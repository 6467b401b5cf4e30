/*
 * Tests the converter's window end to end by pressing its button on the Swing event thread,
 * answering the folder chooser, and then reading and dismissing the message dialog that closes
 * each run. Each test first builds MP3s in a temporary folder with the lame command. It then
 * checks the progress bar, which files exist afterwards, and the sample rate read from the Ogg
 * header. The helpers share the frame found in start, and tests call them in order: click queues a
 * press, choose waits for the chooser, and dismiss waits for the dialog.
 */
package com.dranolin.mp3Converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the window as a user would: the button, the folder chooser and the dialogs. Runs in
 * stubs/, where the program finds the lame.exe and oggenc.exe stand-ins.
 */
public class MP3ConverterTest
{

	/**
	 * TemporaryFolder gives each test a fresh folder and deletes it after the test.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	private Frame frame;
	private JProgressBar bar;


	@Before
	public void start()
	{
		new MP3Converter().show();

		// If several frames are showing, the loop keeps the last one that getFrames returns.
		for (Frame shown : Frame.getFrames())
		{
			if (shown.isShowing())
			{
				frame = shown;
			}
		}

		bar = find(frame, JProgressBar.class);
	}


	@After
	public void close()
	{
		// Disposing the frame also disposes any dialogs it owns that a failed test left open.
		frame.dispose();
	}


	@Test
	public void convertsEveryMP3UnderTheFolderAndIgnoresClicksWhileRunning() throws Exception
	{
		File folder = temp.newFolder();
		// The file x.Mp3 is expected to be skipped while .mp3 and .MP3 convert, so the bar ends at
		// 2 of 2.
		mp3(new File(folder, "one song.mp3"));
		File sub = new File(folder, "song/sub");
		sub.mkdirs();
		mp3(new File(sub, "two.MP3"));
		mp3(new File(folder, "x.Mp3"));

		// Cancel in the chooser starts nothing, even with a folder selected
		click();
		choose(folder, false);
		// A maximum still at 100 shows that no run has set the bar.
		assertEquals(100, bar.getMaximum());
		assertNull(shown(JOptionPane.class, 0));

		click();
		choose(folder, true);
		shown(JOptionPane.class);

		// The run lasts until its dialog is dismissed, so this click opens no chooser
		click();
		// The empty task waits until the queued click has run on the event thread, so the check
		// below is not made too early.
		SwingUtilities.invokeAndWait(() -> {});
		assertNull(shown(JFileChooser.class, 0));

		assertEquals("MP3s Converted!!", dismiss());
		assertEquals(2, bar.getMaximum());
		assertEquals(2, bar.getValue());

		// The input was 22050 Hz, so reading 44100 proves the Ogg was resampled.
		assertEquals(44100, sampleRate(new File(folder, "one song.ogg")));
		assertEquals(44100, sampleRate(new File(sub, "two.ogg")));
		assertTrue(new File(folder, "one song.mp3").exists());
		assertTrue(new File(sub, "two.MP3").exists());
		assertFalse(new File(folder, "x.ogg").exists());
		assertFalse(new File(folder, "one song.wav").exists());
		assertFalse(new File(sub, "two.wav").exists());
	}


	@Test
	public void deletesOnlyTheOriginalsThatConverted() throws Exception
	{
		File folder = temp.newFolder();
		mp3(new File(folder, "good.mp3"));
		// These are text bytes rather than audio, so this file is expected to fail while still
		// counting toward the bar's 2.
		Files.write(new File(folder, "bad.mp3").toPath(), "no sound here".getBytes());

		SwingUtilities.invokeAndWait(find(frame, JCheckBox.class)::doClick);
		click();
		choose(folder, true);

		assertEquals("1 of 2 MP3s could not be converted.", dismiss());
		assertEquals(2, bar.getValue());
		assertEquals(2, bar.getMaximum());
		assertFalse(new File(folder, "good.mp3").exists());
		assertTrue(new File(folder, "good.ogg").exists());
		assertTrue(new File(folder, "bad.mp3").exists());
		assertFalse(new File(folder, "bad.ogg").exists());
	}


	@Test
	public void reportsAFolderWithoutMP3s() throws Exception
	{
		File folder = temp.newFolder();
		mp3(new File(folder, "x.Mp3"));

		click();
		choose(folder, true);

		assertEquals("No MP3s found.", dismiss());
		assertEquals(100, bar.getMaximum());
		assertEquals(0, bar.getValue());
		assertFalse(new File(folder, "x.ogg").exists());
	}


	@Test
	public void warnsWhenAToolIsMissing() throws Exception
	{
		File folder = temp.newFolder();
		mp3(new File(folder, "song.mp3"));
		// The path is relative to the working directory, and the finally block puts the file back
		// even when an assertion fails.
		File lame = new File("lame.exe");
		File hidden = new File("lame.exe.hidden");
		assertTrue(lame.renameTo(hidden));

		try
		{
			click();
			choose(folder, true);
			assertEquals("lame.exe or oggenc.exe not found.", dismiss());
		}
		finally
		{
			hidden.renameTo(lame);
		}

		assertEquals(100, bar.getMaximum());
		assertTrue(new File(folder, "song.mp3").exists());
	}


	private void click()
	{
		// invokeLater returns at once, which leaves the test thread free to answer whatever the
		// press opens.
		SwingUtilities.invokeLater(find(frame, JButton.class)::doClick);
	}


	private void choose(File folder, boolean approve) throws Exception
	{
		JFileChooser chooser = find(shown(JFileChooser.class), JFileChooser.class);
		SwingUtilities.invokeAndWait(() ->
		{
			chooser.setSelectedFile(folder);

			if (approve)
			{
				chooser.approveSelection();
			}
			else
			{
				chooser.cancelSelection();
			}
		});
	}


	// Waits for the message dialog, then presses its OK button and returns what it said
	private String dismiss() throws Exception
	{
		Window dialog = shown(JOptionPane.class);
		String message = (String) find(dialog, JOptionPane.class).getMessage();
		SwingUtilities.invokeAndWait(find(dialog, JButton.class)::doClick);
		return message;
	}


	private Window shown(Class<?> type) throws Exception
	{
		// With 300 tries at 100 ms each, the wait lasts about 30 seconds.
		Window window = shown(type, 300);
		assertTrue("no dialog with " + type.getSimpleName(), window != null);
		return window;
	}


	// Polls every 100 ms, tries times, for a showing window that holds a component of the type
	private Window shown(Class<?> type, int tries) throws Exception
	{
		// Using <= gives tries + 1 looks, so with 0 it looks once, sleeps 100 ms and returns null.
		for (int i = 0; i <= tries; i++)
		{
			for (Window window : Window.getWindows())
			{
				// Comparing the owner with frame ignores windows belonging to other frames.
				if (window.isShowing() && window.getOwner() == frame && find(window, type) != null)
				{
					return window;
				}
			}

			Thread.sleep(100);
		}

		return null;
	}


	private static <T> T find(Container container, Class<T> type)
	{
		// The search is depth first and returns the first match in component order, so a matching
		// container is returned before its children.
		for (Component component : container.getComponents())
		{
			if (type.isInstance(component))
			{
				return type.cast(component);
			}

			if (component instanceof Container)
			{
				T found = find((Container) component, type);

				if (found != null)
				{
					return found;
				}
			}
		}

		return null;
	}


	// A fifth of a second of silence at 22050 Hz, so the OGG's 44100 Hz shows the resampling
	private void mp3(File file) throws Exception
	{
		File raw = temp.newFile();
		// The 8820 zero bytes are 4410 mono 16-bit samples, which at 22050 Hz last 0.2 s. The
		// flags -r, -s 22.05 and -m m tell lame the input is raw mono at that rate.
		Files.write(raw.toPath(), new byte[8820]);
		assertEquals(0, new ProcessBuilder("lame", "--quiet", "-r", "-s", "22.05", "-m", "m", raw.getPath(),
				file.getPath()).start().waitFor());
	}


	// The rate stands eleven bytes after "vorbis" in the identification header
	private static int sampleRate(File ogg) throws Exception
	{
		byte[] bytes = Files.readAllBytes(ogg.toPath());
		// ISO-8859-1 maps each byte to one char, so the index is also the byte offset. The offset
		// of 11 is the 6 bytes of "vorbis" plus a 4-byte version plus 1 channel byte.
		int at = new String(bytes, "ISO-8859-1").indexOf("vorbis") + 11;
		// Vorbis header fields are stored little-endian.
		return ByteBuffer.wrap(bytes, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

}

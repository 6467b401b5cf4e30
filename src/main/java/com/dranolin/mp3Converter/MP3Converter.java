/*
 * Program entry point that builds the window and converts every MP3 under a chosen folder to OGG
 * by running two external tools. convertMP3s gathers the files recursively and locates lame.exe
 * and oggenc.exe. convertFiles then sizes the progress bar and queues one task per file on a
 * four-thread pool. Each task decodes the MP3 to a WAV with lame, encodes that WAV to OGG with
 * oggenc, deletes the WAV and optionally the MP3, and reports the outcome to the window. The
 * constructor creates the pool and the window once, and every batch shares them.
 */
package com.dranolin.mp3Converter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class MP3Converter
{

	private final ConverterUI window;
	private final ExecutorService threadPool;

	
	
	public static void main(String[] args)
	{
		new MP3Converter().show();
	}



	public MP3Converter()
	{
		// With four worker threads, at most four files convert at once; further tasks wait in the
		// pool's queue.
		threadPool = Executors.newFixedThreadPool(4);
		window = new ConverterUI(this);
	}

	
	public void show()
	{
		window.setVisible(true);
	}

	
	public void convertMP3s(File folder, boolean delete, JProgressBar bar)
	{
		// The recursive search fills this list in place and returns it.
		ArrayList<File> mp3s = findAllMP3s(folder, new ArrayList<>());

		if (mp3s.isEmpty())
		{
			JOptionPane.showMessageDialog(window, "No MP3s found.");
			return;
		}

		// The returned paths are already wrapped in double quotes, so they can start a command
		// line directly.
		String LameUtil = getFile("lame.exe");
		String OggUtil = getFile("oggenc.exe");

		if (LameUtil == null || OggUtil == null)
		{
			JOptionPane.showMessageDialog(window, "lame.exe or oggenc.exe not found.");
			return;
		}

		convertFiles(mp3s, delete, LameUtil, OggUtil);
	}


	// Looks for the tool in the working directory, then in "reqs"; returns the quoted canonical path
	private String getFile(String path)
	{
		try
		{
			if (new File(path).exists())
			{
				return "\"" + new File(path).getCanonicalPath() + "\"";
			} 
			else if (new File("reqs" + File.separator + path).exists())
			{
				return "\"" + new File("reqs" + File.separator + path).getCanonicalPath() + "\"";
			} 
			else
			{
				return null;
			}
		} catch (Exception e)
		{
			// Any failure while resolving the canonical path is treated as the tool being absent.
			return null;
		}
	}


	private ArrayList<File> findAllMP3s(File folder, ArrayList<File> mp3s)
	{
		File[] files = folder.listFiles();

		// A folder that cannot be read lists as null and is skipped
		if (files == null)
		{
			return mp3s;
		}

		for (File file : files)
		{
			if (file.isDirectory())
			{
				findAllMP3s(file, mp3s);
			}

			else if (file.getName().endsWith(".mp3") || file.getName().endsWith(".MP3"))
			{
				// Only a lower-case or upper-case ".mp3" ending matches; a mixed-case ending such
				// as ".Mp3" is skipped.
				mp3s.add(file);
			}
		}

		return mp3s;
	}


	private void convertFiles(ArrayList<File> files, boolean delete, String LameUtil, String OggUtil)
	{
		// The bar must be sized before any task is queued, because a task may finish and call
		// incrementProgress at once.
		window.initProgressBar(files.size());

		for (int i = 0; i < files.size(); i++)
		{
			try
			{
				convertFile(LameUtil, OggUtil, files.get(i).getCanonicalPath(), delete);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}


	private void convertFile(String LameUtil, String OggUtil, String inputFile, boolean deleteOriginal)
	{
		threadPool.execute(() ->
		{
			boolean converted = false;

			try
			{
				// Strips the four-character extension, so "/music/a.mp3" yields "/music/a.wav" and
				// "/music/a.ogg" beside the original.
				String wavFile = inputFile.substring(0, inputFile.length() - 4) + ".wav";
				String oggFile = inputFile.substring(0, inputFile.length() - 4) + ".ogg";
				String firstCmd = LameUtil + " --decode " + "\"" + inputFile + "\" \"" + wavFile + "\"";
				// oggenc resamples to 44100 Hz and writes to the path given after -o.
				String secondCmd = OggUtil + " \"" + wavFile + "\" --resample 44100 -o \"" + oggFile + "\"";

				executeCommand(firstCmd);
				// The order matters because the encode reads the WAV the decode wrote; a non-zero
				// exit from the decode throws, which skips the encode and every delete.
				executeCommand(secondCmd);

				new File(wavFile).delete();

				if (deleteOriginal)
				{
					new File(inputFile).delete();
				}

				// Reached only after both tools have exited with status zero.
				converted = true;

			} catch (Exception e)
			{
				e.printStackTrace();
			}

			window.incrementProgress(converted);
		});
	}
	
	
	private void executeCommand(String cmd) throws Exception
	{
		// Only Windows splits one quoted line into a program and its arguments; elsewhere sh does.
		ProcessBuilder builder = System.getProperty("os.name").startsWith("Windows") ? new ProcessBuilder(cmd)
				: new ProcessBuilder("sh", "-c", cmd);
		builder.redirectErrorStream(true);
		// A null directory makes the child inherit this process's working directory.
		builder.directory(null);
		Process p = builder.start();
		BufferedReader in = null;
		
		try
		{
			in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			
			// Drain the output so the process does not block on a full pipe
			while (in.readLine() != null);

			// A non-zero exit status becomes an exception, so convertFile counts the file as
			// failed.
			if (p.waitFor() != 0)
			{
				throw new Exception("Error in creating file.");
			}

		} finally
		{
			p.getOutputStream().close();
			p.getErrorStream().close();
			p.getInputStream().close();
		}
	}


}

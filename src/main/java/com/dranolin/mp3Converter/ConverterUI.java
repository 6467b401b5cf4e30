/*
 * A Swing window that asks for a folder and hands it, with the delete-originals choice, to
 * MP3Converter.convertMP3s, then shows how the batch is going. The converter calls initProgressBar
 * with the file count before it queues any work, then calls incrementProgress once per file from
 * its worker threads. When the bar reaches its maximum, a summary dialog reports any failures and
 * clears the running flag. While that flag is set, the convert button does nothing.
 */
package com.dranolin.mp3Converter;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ConverterUI extends JFrame
{

	/**
	 * Set by initProgressBar and cleared after the summary dialog closes; while true, getFileRoot
	 * refuses to open the chooser, so a second batch cannot start.
	 */
	private boolean running;
	/**
	 * Counts files whose task reported failure; reset for each batch and read only to build the
	 * summary message.
	 */
	private int failedFiles;
	private File inputFolder;

	private final MP3Converter converter;
	private final JFileChooser fileChooser;
	private final JCheckBox deleteOriginalsCheckbox;
	private final JProgressBar progressBar;


	public ConverterUI(MP3Converter converter)
	{
		super("MP3 Converter");
		setLayout(new BorderLayout());
		this.converter = converter;

		setMinimumSize(new Dimension(300, 150));
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);

		fileChooser = new JFileChooser();
		fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
		fileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		// The chooser opens in the process's working directory.
		fileChooser.setCurrentDirectory(new File(System.getProperty("user.dir")));


		deleteOriginalsCheckbox = new JCheckBox("Delete originals upon conversion?");
		this.add(deleteOriginalsCheckbox, BorderLayout.NORTH);


		JButton button = new JButton("Convert all MP3s to OGGs!");
		button.addActionListener(event ->
		{
			checkFolder();
		});
		add(button, BorderLayout.SOUTH);

		progressBar = new JProgressBar();
		progressBar.setString("Progress");
		add(progressBar, BorderLayout.CENTER);
	}


	private void checkFolder()
	{
		// Stops here when a batch is still running or the user cancels the dialog.
		if (!getFileRoot())
		{
			return;
		}

		converter.convertMP3s(inputFolder, deleteOriginalsCheckbox.isSelected(), progressBar);
	}


	private boolean getFileRoot()
	{
		if (running)
		{
			return false;
		}

		if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
		{
			inputFolder = fileChooser.getSelectedFile();
			return true;
		}

		return false;
	}

	
	public void initProgressBar(int max)
	{
		// Conversion only counts as running once there is work to track
		running = true;
		failedFiles = 0;
		progressBar.setMinimum(0);
		// The maximum is the number of MP3s found, so the bar reaches it exactly when every queued
		// task has reported once.
		progressBar.setMaximum(max);
		progressBar.setValue(0);
	}

	/**
	 * Called from pool threads; the count is handed to the event thread, which runs one increment at
	 * a time, so none is lost. The dialog blocks, so running stays true until it is dismissed.
	 */
	public void incrementProgress(boolean converted)
	{
		SwingUtilities.invokeLater(() ->
		{
			if (!converted)
			{
				failedFiles++;
			}

			progressBar.setValue(progressBar.getValue() + 1);

			if (progressBar.getValue() == progressBar.getMaximum())
			{
				// Example: a maximum of 10 with 2 failures shows "2 of 10 MP3s could not be
				// converted."
				JOptionPane.showMessageDialog(this, failedFiles == 0 ? "MP3s Converted!!"
						: failedFiles + " of " + progressBar.getMaximum() + " MP3s could not be converted.");
				running = false;
			}
		});
	}

}

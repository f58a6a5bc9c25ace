/*
 * Shows a small Swing window with a progress bar from 0 to max and a loss label. Updates can be
 * called from any thread, because each one is queued onto the Swing event thread.
 */
package zenneLio.lstmStuff.gui;

import java.awt.BorderLayout;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

/**
 * A small window with a progress bar up to max and a loss label.
 */
public class ProgressBarWindow {

	private JFrame frame;
	private JProgressBar bar;
	private JLabel lossLabel;
	
	public ProgressBarWindow(int max) {
		frame = new JFrame("Progress");
		bar = new JProgressBar(0, max);
		bar.setStringPainted(true);
		lossLabel = new JLabel("Loss: ");
		frame.add(bar, BorderLayout.CENTER);
		frame.add(lossLabel, BorderLayout.SOUTH);
		frame.setSize(300, 90);
		// Closing the window disposes only this frame and does not exit the JVM.
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.setVisible(true);
	}
	
	public void setProgress(final int progress) {
		SwingUtilities.invokeLater(() -> bar.setValue(progress));
	}
	
	public void setLoss(final double loss) {
		SwingUtilities.invokeLater(() -> lossLabel.setText("Loss: " + loss));
	}
	
	public void close() {
		frame.dispose();
	}
}

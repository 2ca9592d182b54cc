/*
 * Finishes an automatic version update. main redirects output to a log file, shows a window whose
 * button starts disabled, copies the downloaded zip from sys/work/autoVerup into the working
 * directory, waits two seconds and enables the button. A click extracts that copy in place,
 * retrying on failure, then deletes the downloaded zip, launches the application executable and
 * exits. Static fields carry the zip name, path and server flag from main to the button handler,
 * so main must run first. Any failure disposes the window and shows an error dialog.
 */
package jp.brisalor.cam.restart;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.channels.FileChannel;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class RestartWindow extends JFrame {

	private static final long serialVersionUID = 1L;

	private javax.swing.JPanel jContentPane = null;

	private JPanel jPanel = null;

	private JButton jButton = null;

	private JLabel jLabel = null;
	
	/**
	 * Set by main only when the first argument is "1"; it picks both the server zip and the server
	 * executable.
	 */
	static boolean isServer;
	static String zipName = "";
	/**
	 * Absolute path of the downloaded zip, which is deleted after a successful extraction;
	 * extraction itself reads the copy named by zipName.
	 */
	static String zipPath = "";
	static RestartWindow w;

	public static void main(String[] args) {
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e2) {
		}
		w = new RestartWindow();
		try {
			try {
				// Relative path, so the log lands under the working directory; if sys/logs is
				// missing, the stream constructor throws and output stays on the console.
				String s = "sys"+File.separator+"logs"+File.separator+"verup.log";
				PrintStream ps = new PrintStream(new FileOutputStream(s));
				System.setOut(ps);
				System.setErr(ps);
				System.out.println(new Date());
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("start RestartWindow " + new File("").getAbsolutePath());
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					// String comparison: "1.8" passes, and "11" passes too because '1' sorts after
					// '.'.
					if (System.getProperty("java.version").compareTo("1.5") >= 0) {
						w.setAlwaysOnTop(true);
					}
					w.setVisible(true);
				}
			});
			zipName = "cam.zip";
			// Only an exact "1" selects the server; no arguments or "0" keep cam.zip.
			if (args != null && args.length != 0 && "1".equals(args[0])) {
				zipName = "camserver.zip";
				isServer = true;
			}
			zipPath = "sys"+File.separator+"work"+File.separator+"autoVerup"+File.separator+zipName;
			zipPath = new File(zipPath).getAbsolutePath();
			// The destination is just the file name, so the copy goes into the working directory
			// and overwrites any earlier one.
			copyTransfer(zipPath, zipName);
			Thread.sleep(2000);
			w.jButton.setText("\u518d\u8d77\u52d5");
			w.jButton.setEnabled(true);
		} catch (Throwable t) {
			t.printStackTrace();
			if (w != null) {
				w.dispose();
			}
			JOptionPane.showMessageDialog(null, "\u30d0\u30fc\u30b8\u30e7\u30f3\u30a2\u30c3\u30d7\u306b\u5931\u6557\u3057\u307e\u3057\u305f\n\u624b\u52d5\u3067\u30d0\u30fc\u30b8\u30e7\u30f3\u30a2\u30c3\u30d7\u3057\u3066\u304f\u3060\u3055\u3044\n\n" + t.toString(), "\u30d0\u30fc\u30b8\u30e7\u30f3\u30a2\u30c3\u30d7\u306b\u5931\u6557", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/**
	 * Copies the whole source in one transferTo call from offset 0 over the source's size; an
	 * existing destination is truncated first.
	 */
	public static void copyTransfer(String srcPath, String destPath) throws IOException {
		System.out.println("copy");
		// Opened before the try, so a missing source throws to the caller without reaching the
		// finally.
		FileChannel srcChannel = new FileInputStream(srcPath).getChannel();
		FileChannel destChannel = null;
		try {
			destChannel = new FileOutputStream(destPath).getChannel();
			srcChannel.transferTo(0, srcChannel.size(), destChannel);
		} finally {
			srcChannel.close();
			if (destChannel != null) {
				destChannel.close();
			}
		}
	}

	/**
	 * Extracts every entry into the directory that holds the zip, creating parent directories as
	 * needed and overwriting existing files.
	 */
	public static void unZip(String filename) throws IOException {
		System.out.println("unZip");
		File parentFile = new File(filename).getAbsoluteFile().getParentFile();
		ZipFile file = new ZipFile(filename);
		try {
		for (Enumeration<? extends ZipEntry> enumeration = file.entries(); enumeration.hasMoreElements();) {
			ZipEntry entry = enumeration.nextElement();
			// A name that resolves outside parentFile, such as "../x", throws here and ends the
			// whole extraction.
			File target = entryFile(parentFile, entry.getName());
			if (entry.isDirectory()) {
				target.mkdirs();
				continue;
			}

			File parent = target.getParentFile();
			if (parent != null) {
				parent.mkdirs();
			}

			/*
			 * Writing files
			 */
			String outP = target.getAbsolutePath();
			FileOutputStream out = new FileOutputStream(outP);
			try {
			InputStream in = file.getInputStream(entry);
			byte[] buf = new byte[1024];
			int size = 0;
			while ((size = in.read(buf)) != -1) {
				out.write(buf, 0, size);
			}
			out.flush();
			// Forces the bytes to disk before close, so the executable launched afterwards sees
			// complete files.
			out.getFD().sync();
			} finally {
				out.close();
			}
		}
		} finally {
			file.close();
		}
	}

	/**
	 * Compares canonical paths: with base /app, "lib/a.jar" resolves to /app/lib/a.jar and passes,
	 * while "../b" resolves to /b and is rejected.
	 */
	private static File entryFile(File base, String name) throws IOException {
		File f = new File(base, name);
		String basePath = base.getCanonicalPath();
		String path = f.getCanonicalPath();
		// The trailing separator keeps /app2/x from passing as a prefix match of /app.
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		if (!path.equals(basePath) && !path.startsWith(prefix)) {
			throw new IOException("Invalid zip entry: " + name);
		}
		return f;
	}

	/**
	 * This is the default constructor
	 */
	public RestartWindow() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(355, 224);
		this.setContentPane(getJContentPane());
		this.setTitle("\u30d0\u30fc\u30b8\u30e7\u30f3\u30a2\u30c3\u30d7\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002");
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		this.setLocationRelativeTo(null);
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private javax.swing.JPanel getJContentPane() {
		// Built on the first call only; later calls return the same cached panel.
		if (jContentPane == null) {
			jLabel = new JLabel();
			jLabel.setText("<html>\u30d0\u30fc\u30b8\u30e7\u30f3\u30a2\u30c3\u30d7\u304c\u5b8c\u4e86\u3057\u307e\u3057\u305f\u3002<br>\u518d\u8d77\u52d5\u3092\u5b9f\u884c\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
			jLabel.setFont(new Font("Meiryo UI", Font.PLAIN, 15));
			jLabel.setHorizontalAlignment(SwingConstants.CENTER);
			jContentPane = new javax.swing.JPanel();
			jContentPane.setLayout(new BorderLayout());
			jContentPane.add(getJPanel(), java.awt.BorderLayout.SOUTH);
			jContentPane.add(jLabel, java.awt.BorderLayout.CENTER);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setAlignment(FlowLayout.CENTER);
			flowLayout.setHgap(30);
			jPanel = new JPanel();
			jPanel.setLayout(flowLayout);
			jPanel.setPreferredSize(new Dimension(43, 70));
			jPanel.add(getJButton(), null);
		}
		return jPanel;
	}

	/**
	 * This method initializes jButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButton() {
		if (jButton == null) {
			jButton = new JButton();
			jButton.setText("\u51e6\u7406\u4e2d...");
			jButton.setFont(new Font("Meiryo UI", Font.PLAIN, 15));
			// Stays disabled until main has finished copying the zip.
			jButton.setEnabled(false);
			jButton.setPreferredSize(new Dimension(120, 40));
			jButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					System.out.println("restart");
					String exe = "cam.exe";
					if (isServer) {
						exe = "camserver.exe";
					}
					try {
						// Although the loop bound is 10, the throw at i == 7 ends it after eight
						// failed attempts, each preceded by a two-second sleep, so it gives up
						// after about sixteen seconds of waiting.
						for (int i = 0; i < 10; i++) {
							try {
								Thread.sleep(2000);
								unZip(zipName);
								break;
							} catch (Exception e1) {
								System.out.println(e1.toString());
								// After the third failure the running executable is force-killed
								// with taskkill, and the retries continue.
								if (i == 2) {
									try {
										Runtime.getRuntime().exec(new String[] { "taskkill", "/f", "/im", exe });
									} catch (Exception e2) {
										System.out.println(e2.toString());
									}
								}
								if (i == 7) {
									System.out.println("retry max");
									throw new Exception();
								}
							}
						}
						// The downloaded zip is deleted only after an extraction has succeeded.
						new File(zipPath).delete();
						Runtime r = Runtime.getRuntime();
						// Launches the executable by its bare name, then exits this process.
						r.exec(exe);
						System.exit(0);
					} catch (Throwable t) {
						t.printStackTrace();
						w.dispose();
						JOptionPane.showMessageDialog(null, "\u30d0\u30fc\u30b8\u30e7\u30f3\u30a2\u30c3\u30d7\u306b\u5931\u6557\u3057\u307e\u3057\u305f\n\u304a\u624b\u6570\u3067\u3059\u304c\u624b\u52d5\u3067\u30d0\u30fc\u30b8\u30e7\u30f3\u30a2\u30c3\u30d7\u3057\u3066\u304f\u3060\u3055\u3044\n\n"
								+ t.toString(), "\u30d0\u30fc\u30b8\u30e7\u30f3\u30a2\u30c3\u30d7\u306b\u5931\u6557\u3057\u307e\u3057\u305f", JOptionPane.ERROR_MESSAGE);
					}
				}
			});
		}
		return jButton;
	}

}

/*
 * Collects logcat output into a file on a background thread and, on request, packs the recent part
 * of that file, a device summary and any files from an exception folder into one zip on external
 * storage. The start method launches run, which preserves earlier log contents and then appends
 * the logcat stream indefinitely, counting bytes in bytesWritten. prepareReport, called from
 * another thread, reads patronFilePath and bytesWritten to copy at most 5 MB into the report
 * folder, writes deviceinfo.txt, then zips both. getZipPath returns the path set by the last
 * prepareReport, so it only points at a zip after that call.
 */
package com.obnerex.patron.crashreport;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import com.obnerex.patron.util.AppUtils;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class LogCollector implements Runnable {
	/**
	 * Lazily created singleton, so the logcat thread and report callers share one set of paths and
	 * counters.
	 */
	private static LogCollector instance = null;

	private Process logcatProcess;
	private String logFilePath = "";
	/**
	 * Written by the logcat thread and read by prepareReport on another thread, hence volatile.
	 */
	private volatile String patronFilePath = "";
	private String zipFilePath = "";
	private String deviceInfoPath = "";
	private String logDirectory = "";

	/**
	 * Bytes written to the live log file so far, including carried-over old content; prepareReport
	 * uses it as the length to copy.
	 */
	private volatile int bytesWritten = 0;

	private LogCollector() {
	}

	public static LogCollector getInstance() {
		if (instance == null) {
			instance = new LogCollector();
		}

		return instance;
	}

	public void start(String dir) {
		// Set before the thread starts so readLogcat sees the directory when it builds
		// patronFilePath.
		logDirectory = dir;
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * Deletes every .zip in the folder, so after prepareReport normally only the newest report zip
	 * remains there.
	 */
	private void clearOldZips(String dir) {
		try {
			File directory = new File(dir);
			directory.mkdirs();
			if (directory.isDirectory()) {
				File[] zipFiles = directory.listFiles(new FilenameFilter() {
					public boolean accept(File dir, String name) {
						return (name.endsWith(".zip"));
					}
				});

				for (File zip : zipFiles) {
					zip.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void prepareReport(String appVersion) {
		try {
			boolean mExternalStorageAvailable;
			String state = Environment.getExternalStorageState();

			if (Environment.MEDIA_MOUNTED.equals(state)) {
				// We can read and write the media
				mExternalStorageAvailable = true;
			} else {
				// Something else is wrong. It may be one of many other states, but all we need
				//  to know is we can neither read nor write
				mExternalStorageAvailable = false;
            }

			// When storage is not mounted the paths keep their previous values, empty on the first
			// call, and the empty logFilePath check below then skips zipping.
			if (mExternalStorageAvailable){
                String folderName = AppUtils.getAppName();
                File root = Environment.getExternalStorageDirectory();
                File rootDir = new File(root, folderName);
                if (!rootDir.exists()) {
                    rootDir.mkdirs();
                }
				String logRoot = root.toString() + File.separator + folderName + File.separator;
				logFilePath = logRoot + "patron.txt";
				// The version and the current Date text make each zip name distinct between runs.
				String zipFileNameOnly = appVersion + "-" + new Date().toString() + "-" +  "LOGS.zip";

				clearOldZips(logRoot);

				zipFilePath = logRoot + zipFileNameOnly;
				deviceInfoPath = logRoot + "deviceinfo.txt";

				File logFile = new File(logFilePath);
				if (!logFile.exists()) {
					logFile.createNewFile();
                }

            }
			// Copies the live log up to bytesWritten bytes into the report folder's patron.txt,
			// with copyTail trimming it to the last 5 MB.
			copyTail(patronFilePath, bytesWritten, logFilePath);
        } catch (IOException e1) {
			e1.printStackTrace();
        }

		try {
			File f = new File(deviceInfoPath);
			if (!f.exists()) {
				f.createNewFile();
            }
			PrintWriter out = new PrintWriter(f);
			try {
				// Each line extends the previous string, so only the final brand value holds the
				// complete summary that gets written.
				String deviceHeader = "Patron Version: " + appVersion + "\n Device-info:";
				String osVersion = deviceHeader + "\n OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";
				String os = osVersion + "\n Android: " + Build.VERSION.RELEASE;
				String apiLevel = os + "\n OS API Level: " + Build.VERSION.SDK_INT;
				String device = apiLevel + "\n Device: " + Build.DEVICE;
				String model = device + "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
				String manufacture = model + "\n Manufacture: " + Build.MANUFACTURER;
				String display = manufacture + "\n Display: " + Build.DISPLAY;
				String brand = display + "\n Brand: " + Build.BRAND;
				out.write(brand);

			} finally {
				out.close();
			}
        } catch (IOException e) {
			e.printStackTrace();
		}

		if (!TextUtils.isEmpty(logFilePath)) {
			zipLogs(logFilePath, deviceInfoPath, zipFilePath);
		}

	}

	/**
	 * Copies size bytes from source to dest, keeping the last 5 MB when size is larger; e.g. size
	 * 6 MB skips the first 1 MB and copies 5 MB in 1 KB chunks.
	 */
	private void copyTail(String source, int size, String dest){

		// max file size = 5Mb
		final int maxFileSize = 5*1024*1024;

		try {
			FileInputStream inputStream = new FileInputStream(source);
			byte[] buffer = new byte[1024];
			InputStream input = inputStream;
			int remaining = size;
			if (remaining > maxFileSize) {
				inputStream.skip(remaining - maxFileSize);
				remaining = maxFileSize;
			}
			FileOutputStream output = null;
			try {
				output = new FileOutputStream(dest);
				while (remaining > 0) {
					int bytesRead = input.read(buffer, 0, Math.min(remaining, buffer.length));
					// If the source is shorter than size, the EOFException is caught below and
					// dest keeps whatever was copied.
					if (bytesRead == -1) {
						throw new EOFException("Unexpected end of data");
                    }
					output.write(buffer, 0, bytesRead);
					remaining -= bytesRead;
                }
			} finally {
				if (output != null) {
					output.close();
				}
				input.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes patron.txt and deviceinfo.txt as the first two entries, then one entry per file in
	 * the PatronException folder; each of the first two has its own try so a failure in one does
	 * not stop the other.
	 */
	private void zipLogs(String patronPath, String deviceInfoPath, String zipPath    ){
		FileOutputStream out = null;
		ZipOutputStream zip = null;
		FileInputStream in = null;
		try {
			out = new FileOutputStream(zipPath);
			zip = new ZipOutputStream(out);

			try {
				byte[] data = new byte[1024];

				try {
					zip.putNextEntry(new ZipEntry("patron.txt"));

					in = new FileInputStream(patronPath);

					int count;

					while ((count = in.read(data)) != -1) {
						zip.write(data, 0, count);
                    }

				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					zip.closeEntry();
					in.close();

                }

				try {
					zip.putNextEntry(new ZipEntry("deviceinfo.txt"));

					in = new FileInputStream(deviceInfoPath);

					int count;

					while ((count = in.read(data)) != -1) {
						zip.write(data, 0, count);
                    }
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					zip.closeEntry();
					in.close();
                }

				// Crash files are read from a fixed folder under the external storage root, not
				// from the report folder.
				File directory = new File(Environment.getExternalStorageDirectory() + File.separator + "PatronException/");

				if (directory.exists() && directory.isDirectory()) {
					// One entry per crash file; the first failure stops adding further files
					try {
						List<File> files = Arrays.asList(directory.listFiles());
						for (File crashPath : files) {
							zip.putNextEntry(new ZipEntry(crashPath.getName()));
							in = new FileInputStream(crashPath);

							int count;

							while ((count = in.read(data)) != -1) {
								zip.write(data, 0, count);
                            }
							in.close();
                        }
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						zip.closeEntry();
						in.close();
                    }
                }
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (zip != null)
					zip.close();
				if (out != null)
					out.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (zip != null) {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
                }
            }
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
                }
            }
		}
	}

	public String getZipPath() {
		return zipFilePath;
	}

    @Override
    public void run() {
        readLogcat();
    }
	
	/**
	 * The log file is opened for writing without append, which empties it, so any existing content
	 * is first copied (trimmed to 5 MB) into a .tmp file and written back before new logcat
	 * output.
	 */
	private void readLogcat() {
        FileOutputStream out = null;
        InputStream input = null;

        try {
	        // The time format prefixes each logcat line with date and time.
	        logcatProcess = Runtime.getRuntime().exec("logcat -v time ");

	        input = logcatProcess.getInputStream();

	        patronFilePath = logDirectory + File.separator + "patron.txt";
	        File file = new File(patronFilePath);
	        String tmpFile = patronFilePath + ".tmp";
	        if (file.exists()) {
		       copyTail(patronFilePath, (int) file.length(), tmpFile);
            }
	        else {
		        file.createNewFile();
            }

	        byte[] buffer = new byte[1024];
	        try {
		        out = new FileOutputStream(file);

		        File tmpFilePath = new File(tmpFile);

		        if (tmpFilePath.exists()) {
			        FileInputStream tmp = new FileInputStream(tmpFile);


			        int count;

			        while ((count = tmp.read(buffer)) > 0) {
				        out.write(buffer, 0, count);
				        // Carried-over bytes count toward bytesWritten so a later report includes
				        // them.
				        bytesWritten += count;
                    }

			        tmp.close();

			        File tmpToDel = new File(tmpFile);
			        tmpToDel.delete();
                }

		        int count;

		        // Runs for the life of the logcat process; end of stream throws EOFException,
		        // which the outer catch prints, and the finally blocks close both streams.
		        while (true) {
			        count = input.read(buffer, 0, buffer.length);
			        if (count == -1) {
				        throw new EOFException("Unexpected end of data");
                    }
			        out.write(buffer, 0, count);
			        bytesWritten += count;
                }
            } finally {
		        if (out != null) {
			        out.close();
		        }
            }
        }  catch (IOException e) {
	        e.printStackTrace();
        } finally {
	        try {
		        if (input != null) {
			        input.close();
		        }
	        } catch (IOException e) {
		        e.printStackTrace();
	        }
        }
	}

}

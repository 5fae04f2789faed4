/*
 * Searches YouTube, shows one result's details, and saves the clip to a phone file as video or
 * MP3, then opens or plays it. startApp builds the search form. Picking a result starts an
 * ImageLoadThread, and showVideoDetails builds resultForm. The Video and Audio commands go through
 * startDownload to a worker thread, while download streams a URL's body to a file through
 * writeChunk and its progress alert. commandAction dispatches on the Displayable that sent the
 * command, and it, writeChunk and playerUpdate all lock the MIDlet instance. The shared cancelled
 * flag is set from the UI and read by the download loop.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

import javax.microedition.content.Invocation;
import javax.microedition.content.Registry;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.midlet.MIDlet;

public class YTDownloader extends MIDlet implements CommandListener,
		ItemStateListener, PlayerListener {
	private static final Command searchCommand = new Command("Search", Command.OK, 2);
	private static final Command videoCommand = new Command("Video", Command.SCREEN, 2);
	private static final Command audioCommand = new Command("Audio", Command.SCREEN, 2);
	private static final Command preferencesCommand = new Command("Preferences", Command.SCREEN, 2);
	private static final Command aboutCommand = new Command("About", Command.SCREEN, 2);
	private static final Command exitCommand = new Command("Exit", Command.EXIT, 2);
	private static final Command openCommand = new Command("Open", Command.OK, 1);
	
	private static final Command okCommand = new Command("OK", Command.OK, 1);
	
	private static final Command backCommand = new Command("Back", Command.BACK, 1);

	/**
	 * There are two Cancel objects. The download alert and the wait alert each get their own, and
	 * commandAction tests for the one that belongs to the sending screen.
	 */
	private static final Command cancelDownloadCommand = new Command("Cancel", Command.CANCEL, 1);
	private static final Command cancelWaitCommand = new Command("Cancel", Command.CANCEL, 1);
	
	private static final Command stopBackCommand = new Command("Stop/Back", Command.BACK, 1);
	
	private static final Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
	private static final Command startCommand = new Command("Start", Command.SCREEN, 1);
	

	/**
	 * The index in this array is the value QualitySettings.mp3Quality stores, from 0 to 2.
	 * startDownload sends that same number as the quality parameter of the audio request.
	 */
	private static final String[] mp3QualityNames = {
		"Low", "Medium", "High" };
	
	/**
	 * Index 0 gives a ".3gp" file name in download, and index 1 gives ".mp4".
	 */
	private static final String[] videoFormatNames = {
		"3GP", "MPEG-4" };

	/**
	 * Midlet State
	 */
	private int state = 0;
	
	/**
	 * Keeps the highlighted result while the search form is rebuilt by About, Preferences or Back.
	 * It is -1 when there is no selection, and a new search resets it.
	 */
	private int lastSelectedIndex = -1;
	
	/**
	 * Holds the one background task. Every starter checks isAlive and ignores the request while a
	 * task is still running.
	 */
	private Thread worker = null;
	private String searchText = "";

	private Alert initErrorAlert = null;
	private Alert waitAlert = null;
	private Alert downloadAlert = null;
	
	private Form aboutForm = null;
	private Form searchForm = null;
	private Form resultForm = null;
	private Form preferencesForm = null;
	private Form playerForm = null;
	
	private TextField searchField = null;
	
	private ChoiceGroup resultChoice = null;
	private ChoiceGroup memoryChoice = null;
	private ChoiceGroup mp3QualityChoice = null;
	private ChoiceGroup videoFormatChoice = null;
	
	/**
	 * This default is replaced by the Video-Url-Prefix JAD attribute in startApp. The audio
	 * download URL is this prefix followed by the encoded arguments.
	 */
	public static String videoUrlPrefix = "R7lPmRnv2WObyXHi03RIseFP78xUHidSBa8kLl8wvtCAujamTn4kxIpKRYRsLxJjOQAr3WoL99jKZTybMwxcFw==";

	private String downloadUrl = "";
	private String fileName = "";
	private String savedPath = "";
	
	/**
	 * Set on the UI thread by the Cancel commands and read by the download loop and by writeChunk.
	 * download clears it at the start of each download.
	 */
	private boolean cancelled = false;
	/**
	 * Holds the Content-Length of the response, or -1 when the server sends none. download then
	 * sets it to the byte count once the stream ends.
	 */
	private long totalBytes = 0;
	private long downloadedBytes = 0;
	
	private Player player;
	/**
	 * Set by startDownload. It selects the file extension and the resolvePath mode, and whether
	 * the player attaches a video item or a title header.
	 */
	private boolean videoMode = true;
	private String videoTitle = "";
	
	/**
	 * Target of the POST in fetchEncodedPage. The Conversion-Endpoint JAD attribute overrides it
	 * in startApp.
	 */
	public static String conversionEndpoint = "R7lPmRnv2WObyXHi03RIseFP78xUHidSBa8kLl8wvtCAujamTn4kxKSf0+uKjV+Xwx1RxEZ7p9s=";
	
	/**
	 * After the user dismisses the alert, the display goes to resultForm. This also holds for
	 * errors raised during a download.
	 */
	private void showError(String text) {
		Alert a = new Alert("Error",text,null,AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(a,resultForm);
	}
	/**
	 * Returns to whatever screen is current, so the preferences form stays open for another try.
	 */
	private void showErrorOnCurrent(String text) {
		Alert a = new Alert("Error",text,null,AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		Display.getDisplay(this).setCurrent(a,Display.getDisplay(this).getCurrent());
	}

	/**
	 * Rebuilds the whole form on every call. The labels follow the order of
	 * SearchService.results(), so choice index i is element i of that Vector, and a null result
	 * list gives an empty group.
	 */
	private void showSearchForm() {
		Vector v = SearchService.results();
		String[] choices;
		
		if (v != null) {
			choices = new String[v.size()];
			for(int i=0;i<v.size();i++) {
				choices[i] = ((VideoItem)v.elementAt(i)).title()+" ("+ImageLoader.formatDuration(((VideoItem)v.elementAt(i)).duration())+")";
			}
		} else {
			choices = new String[0];
		}
		
		searchField = new TextField("Search YouTube:",searchText,128,TextField.ANY);
		resultChoice = new ChoiceGroup("",ChoiceGroup.EXCLUSIVE,choices,null);
		
		// A new result list can be shorter than the old one. The saved index is applied only while
		// it still fits.
		if (lastSelectedIndex >= 0 && lastSelectedIndex < choices.length) {
			resultChoice.setSelectedIndex(lastSelectedIndex,true);
		}
		resultChoice.setFitPolicy(ChoiceGroup.TEXT_WRAP_ON);
		searchForm = new Form("YT Downloader");
		searchForm.append(searchField);
		searchForm.append(resultChoice);
		searchForm.addCommand(searchCommand);
		searchForm.addCommand(preferencesCommand);
		searchForm.addCommand(aboutCommand);
		searchForm.addCommand(exitCommand);
		
		searchForm.setCommandListener(this);
		searchForm.setItemStateListener(this);
		Display.getDisplay(this).setCurrent(searchForm);
	}

	/**
	 * Setup runs only while state is 0, so resuming after pauseApp does not rebuild the UI. Every
	 * JAD override is read before the first form is shown. Any exception leaves only an alert with
	 * Exit, and state still becomes 1, so setup is not tried again.
	 */
	public void startApp() {
		synchronized (this) {
			if (state == 0) {
				try {
					conversionEndpoint = appProperty("Conversion-Endpoint", conversionEndpoint);
					videoUrlPrefix = appProperty("Video-Url-Prefix", videoUrlPrefix);
					SearchService.searchUrl = appProperty("Search-Url", SearchService.searchUrl);
					ImageLoader.proxyPrefix = appProperty("Proxy-Url", ImageLoader.proxyPrefix);
					QualitySettings.load();
					showSearchForm();
				} catch (Exception e) {
					String infoString = "This application is not compatible with your phone: ";
					infoString += e.toString();
					initErrorAlert = new Alert("YTDownload init error",
							infoString, null, AlertType.ALARM);
					initErrorAlert.setTimeout(Alert.FOREVER);
					initErrorAlert.addCommand(exitCommand);
					initErrorAlert.setCommandListener(this);
					Display.getDisplay(this).setCurrent(initErrorAlert);
				}
			}
			state = 1;
		}
	}

	/**
	 * The JAD's value of the attribute, else value.
	 */
	private String appProperty(String name, String value) {
		String property = getAppProperty(name);
		return property != null ? property : value;
	}

	/**
	 * Only stops playback. Exceptions are ignored because the player may already be closed.
	 */
	public void pauseApp() {
		try {
			if (player == null) return;
			
			player.stop();
		} catch (Exception e) {
			// ignore
		}
	}

	public void destroyApp(boolean unconditional) {
		if (player != null) {
			player.close();
		}
		synchronized (this) {
			state = 2;
		}
	}

	/**
	 * The choice index is used directly as an index into SearchService.results(). If a worker is
	 * busy, the selection is still remembered, but no details are loaded for it.
	 */
	public void itemStateChanged(Item item) {
		if (item == resultChoice) {
			lastSelectedIndex = resultChoice.getSelectedIndex();
			if (resultChoice.getSelectedIndex() != -1) {
				VideoItem vi = (VideoItem)SearchService.results().elementAt(resultChoice.getSelectedIndex());
				if (worker == null || !worker.isAlive()) {
					worker = new ImageLoadThread(this,vi);
					worker.start();
				}
			}
		}
	}

	/**
	 * Dispatches on the sending screen through equals. Screens not yet built are null and never
	 * match. Exit is checked first, so it works from any screen, including the init error alert.
	 * The inner synchronized block re-enters the lock that is already held.
	 */
	public void commandAction(Command c, Displayable d) {
		synchronized (this) {
			if (c == exitCommand) {
				destroyApp(true);
				notifyDestroyed();
			} else if (d.equals(aboutForm)) {
				if (c == backCommand) {
					showSearchForm();
				}
			} else if (d.equals(searchForm)) { 
				if (c == searchCommand) {
					lastSelectedIndex = -1;
					searchText = searchField.getString();
					if (!searchText.equals("")) {
						synchronized(this) {
							if (worker == null || !worker.isAlive()) {
								worker = new SearchThread(this, searchText);
								worker.start();
							}
						}
					} 
				} 
				else if (c == preferencesCommand) {
					// Saves the highlight so that returning through showSearchForm restores it.
					lastSelectedIndex = resultChoice.getSelectedIndex();
					
					// Falls back to the first memory when the stored name is not in the list.
					int selectedIndex = 0;
					Vector v = ImageLoader.memoryNames();
					String[] memories = new String[v.size()];
					
					for(int i=0;i<v.size();i++) {
						memories[i] = (String)v.elementAt(i);
						if (QualitySettings.memory().equals(v.elementAt(i))) {
							selectedIndex = i;
						}
					}
					memoryChoice = new ChoiceGroup("Memory in use",Choice.POPUP,memories,null);
					// setSelectedIndex on an empty group would throw, so the call is skipped when
					// no memory is reported.
					if (memoryChoice.size() != 0) {
						memoryChoice.setSelectedIndex(selectedIndex,true);
					}
					
					// MP3 Quality settings
					int selectedQuality = QualitySettings.mp3Quality();
					mp3QualityChoice = new ChoiceGroup("MP3 Quality",Choice.POPUP,mp3QualityNames,null);
					// The stored quality must lie between 0 and 2 to be a valid index here. The
					// same range rule applies to the video format below.
					mp3QualityChoice.setSelectedIndex(selectedQuality,true);
					
					// Video format settings
					int videoFormat = QualitySettings.videoFormat();
					videoFormatChoice = new ChoiceGroup("Video Format",Choice.POPUP,videoFormatNames,null);
					videoFormatChoice.setSelectedIndex(videoFormat,true);
					
					preferencesForm = new Form("Preferences");
					preferencesForm.append(memoryChoice);
					preferencesForm.append(mp3QualityChoice);
					preferencesForm.append(videoFormatChoice);
					preferencesForm.addCommand(okCommand);
					preferencesForm.addCommand(backCommand);
					preferencesForm.setCommandListener(this);
					Display.getDisplay(this).setCurrent(preferencesForm);
				} else if (c == aboutCommand) {
					lastSelectedIndex = resultChoice.getSelectedIndex();
					aboutForm = new Form("About");
					aboutForm.append("\nYouTube Downloader v1.04(5)\nby Example Labs");
					aboutForm.addCommand(backCommand);
					aboutForm.setCommandListener(this);
					Display.getDisplay(this).setCurrent(aboutForm);
				}
			} else if (d.equals(resultForm)) {
				if (c == backCommand) {
					showSearchForm();
				} else if (c == videoCommand) {
					startDownload(true);
				} else if (c == audioCommand) {
					startDownload(false);
				}
			} else if (d.equals(preferencesForm)) {
					// All three settings are saved before the form closes. If saving throws, the
					// error appears over the preferences form and the form stays open.
					if (c == okCommand) {
						if (memoryChoice.getSelectedIndex() != -1) {
							try {
								QualitySettings.setMemory(memoryChoice.getString(memoryChoice.getSelectedIndex()));
								QualitySettings.setMp3Quality(mp3QualityChoice.getSelectedIndex());
								QualitySettings.setVideoFormat(videoFormatChoice.getSelectedIndex());
								showSearchForm();
							} catch (Exception e) {
								showErrorOnCurrent(e.toString());
							}
						} else {
							showErrorOnCurrent("Please select \"Memory in use\"");
						}
					} else if (c == backCommand) {
						showSearchForm();
					}
			} else if (d.equals(downloadAlert)) {
				if (c == cancelDownloadCommand) {
					cancelled = true;
				} else if (c == openCommand) {
					try {
						// Hand the saved file to a registered content handler
						Invocation i = new Invocation(savedPath);
						i.setResponseRequired(false); // Fire and forget
						i.setAction("open");
						
						Registry.getRegistry(this.getClass().getName()).invoke(i);
						
					} catch (Exception e) {
						// Play the video file directly
						try {
							playerForm = new Form("Playing");
							playerForm.addCommand(stopBackCommand);
							playerForm.addCommand(pauseCommand);
							playerForm.setCommandListener(this);
							// Audio has no picture, so the title is shown as a bold header.
							if (!videoMode) {
								StringItem header = new StringItem("",videoTitle+"\n");
								header.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
								header.setLayout(Item.LAYOUT_CENTER);
								playerForm.append(header);
							}
							// realize, prefetch and start run while this method holds the lock.
							// playerUpdate is synchronized, so its STARTED handling waits until
							// commandAction returns.
							player = Manager.createPlayer(savedPath);
							player.addPlayerListener(this);
							player.realize();
							player.prefetch();
							player.start();
							Display.getDisplay(this).setCurrent(playerForm);
						} catch (Exception ex) {
							showError(ex.toString());
							// The return skips the setCurrent below, so the error alert goes back
							// to resultForm by itself.
							return;
						}
					}
				}
				// Cancel, Back and Open all land on resultForm here. When playback has started,
				// playerUpdate then switches to playerForm once this lock is released.
				Display.getDisplay(this).setCurrent(resultForm);
			} else if (d.equals(playerForm)) {
				try {
					// Closing the player raises CLOSED, and playerUpdate then empties the form.
					// The commands are reset so that Pause shows next time.
					if (c == stopBackCommand) {
						player.close();
						d.removeCommand(startCommand);
						d.addCommand(pauseCommand);
						Display.getDisplay(this).setCurrent(resultForm);
					} else if (c == pauseCommand) {
						player.stop();
						d.removeCommand(pauseCommand);
						d.addCommand(startCommand);
					} else if (c == startCommand) {
						player.start();
						d.removeCommand(startCommand);
						d.addCommand(pauseCommand);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (d.equals(waitAlert)) {
				// Sets the shared cancel flag and leaves the wait alert at once.
				if (c == cancelWaitCommand) {
					cancelled = true;
					Display.getDisplay(this).setCurrent(resultForm);
				}
			}
		}
	}
	
	/**
	 * Takes the video key from the first "&v=" or else "?v=" parameter of the selected item's URL.
	 * Any following parameters are cut off. A URL with neither shows an error.
	 */
	private void startDownload(boolean convertVideo) {
		// Nothing happens when no result is selected.
		if (resultChoice.getSelectedIndex() != -1) {
			videoMode = convertVideo;
			VideoItem vi = (VideoItem)SearchService.results().elementAt(resultChoice.getSelectedIndex());
			
			String url = vi.url();
			int videoKeyStart = url.indexOf("&v=");
			if (videoKeyStart < 0) {
				videoKeyStart = url.indexOf("?v=");
				if (videoKeyStart < 0) {
					showError("Cannot resolve link. Please try another clip.");
					return;
				} else {
					videoKeyStart = videoKeyStart+3;
				}
			}	else {
				videoKeyStart = videoKeyStart+3;
			}
			
			String videoKey = url.substring(videoKeyStart);
			int videoKeyEnd = videoKey.indexOf("&");
			// For example, "...watch?v=abc123&t=5" gives "abc123&t=5" after the key start, and
			// cutting at index 6 leaves "abc123".
			if (videoKeyEnd > 0) {
				videoKey = videoKey.substring(0,videoKeyEnd);
			}

			// The video path hands the proxied page URL, with "&nomobile=1" added, and the key to
			// VideoUrlThread.
			if (convertVideo) {
				String sourceUrl = ImageLoader.proxyUrl(url);
				sourceUrl += "&nomobile=1";
				synchronized(this) {
					if (worker == null || !worker.isAlive()) {
						worker = new VideoUrlThread(this, sourceUrl, videoKey);
						worker.start();
					}
				}
			} else {
				
				String params = "&platform=j2me&output=mp3&quality=";
				int mp3Quality = QualitySettings.mp3Quality();
				// For key "abc123" at Medium quality, this gives
				// "v=abc123&platform=j2me&output=mp3&quality=1".
				String args = "v="+videoKey+params+mp3Quality;

				// The arguments are encoded and made URL-safe with '-' and '_'. If encoding
				// throws, the fallback URL gets the plain parameters.
				try {
					args = PayloadEncoder.encode(args.getBytes());
					// URL-safe alphabet: replace + and /
					args = args.replace('+','-');
					args = args.replace('/','_');
				} catch (Exception ex) {
					// args still holds the plain parameters
				}
				
				// The prefix is joined with the arguments as they stand, with no separator added.
				String audioUrl = videoUrlPrefix+args;
				synchronized(this) {
					if (worker == null || !worker.isAlive()) {
						worker = new AudioDownloadThread(this, audioUrl);
						worker.start();
					}
				}
			}
		}
	}
	
	/**
	 * Downloads the source page, URL-encodes it into the body of a POST
	 * request to the conversion endpoint, appends the given output and
	 * returns the endpoint's response body.
	 * 
	 * @param sourceUrl
	 * @param output
	 * @return the response body, or null if the endpoint did not answer with 200
	 */
	public static byte[] fetchEncodedPage(String sourceUrl, String output) throws IOException {
		// The POST body is opened and starts with "html=" before the source page is requested. The
		// page is then streamed into that body as one form-encoded value. output is added
		// afterwards without escaping, so the caller supplies it in the form it should arrive.
		HttpConnection c = null;
		HttpConnection s = null;
		
		OutputStream encodedOut = null;
		InputStream sourceIn = null;
		InputStream encodedIn = null;
		
		byte[] response = null;

		try {
			c = (HttpConnection) Connector.open(conversionEndpoint);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("User-Agent", "YT/2.0 (Windows NT 6.1; WOW64; rv:24.0)");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			encodedOut = c.openOutputStream();
			encodedOut.write("html=".getBytes());
			
 			s = (HttpConnection) Connector.open(sourceUrl);
			s.setRequestMethod(HttpConnection.GET);
			s.setRequestProperty("User-Agent", "YT/2.0 (Windows NT 6.1; WOW64; rv:24.0)");
			sourceIn = s.openDataInputStream();
			if (sourceIn == null) {
				throw new IOException("Cannot open HTTP InputStream, aborting");
			}
			
			int i = 0;
			byte[] b = new byte[10*1024];
			
			int d = 0;
			while (( d = sourceIn.read(b) ) >= 0) {
				// Each read chunk is decoded into chars. Each char is then written either as
				// itself, as '+', or as the escape strings for its UTF-8 bytes, which are looked
				// up in ImageLoader.escapeTable by byte value.
				String ws = new String(b,0,d);
				
				for (i=0; i<ws.length(); i++) {
					char ch = ws.charAt(i);
					
					if ('A' <= ch && ch <= 'Z') {
						// 'A'..'Z'
						encodedOut.write(ch);
					} else if ('a' <= ch && ch <= 'z') {
						// 'a'..'z'
						encodedOut.write(ch);
					} else if ('0' <= ch && ch <= '9') {
						// '0'..'9'
						encodedOut.write(ch);
					} else if (ch == ' ') {
						// space
						encodedOut.write('+');
					} else if (ch == '-' || ch == '_' // unreserved
							|| ch == '.' || ch == '!' || ch == '~'
							|| ch == '*' || ch == '\'' || ch == '('
							|| ch == ')') {
						encodedOut.write(ch);
						
					} else if ( ch <= 0x007f) {
						// other ASCII
						encodedOut.write(ImageLoader.escapeTable[ch].getBytes());
					} else if (ch <= 0x07FF) {
						// non-ASCII <= 0x7FF
						encodedOut.write(ImageLoader.escapeTable[0xc0 | (ch >> 6)].getBytes());
						encodedOut.write(ImageLoader.escapeTable[0x80 | (ch & 0x3F)].getBytes());
					} else {
						// 0x7FF < ch <= 0xFFFF
						encodedOut.write(ImageLoader.escapeTable[0xe0 | (ch >> 12)].getBytes());
						encodedOut.write(ImageLoader.escapeTable[0x80 | ((ch >> 6) & 0x3F)].getBytes());
						encodedOut.write(ImageLoader.escapeTable[0x80 | (ch & 0x3F)].getBytes());

					}
				}
			}
			// The source connection is closed once the page has been read, before the endpoint is
			// asked for its response.
			s.close();
			encodedOut.write(output.getBytes());
			encodedOut.flush();

			// A non-200 answer leaves response null, and that null is what this method returns.
			if (c.getResponseCode() == HttpConnection.HTTP_OK) {
				// getLength returns -1 when there is no Content-Length. The body is then read byte
				// by byte to the end. Otherwise readFully reads exactly the declared count and
				// throws if the body ends early.
				int declaredLength = (int)c.getLength();
				encodedIn = c.openInputStream();
				if (encodedIn == null) {
					throw new IOException("Cannot open HTTP InputStream, aborting");
				}
				if (declaredLength == -1) {
					ByteArrayOutputStream os = new ByteArrayOutputStream();
					int b1 = 0;
					while( ( b1 = encodedIn.read() ) != -1) {
						os.write(b1);
					}
					response = os.toByteArray();
					os.close();
				} else {
					response = new byte[declaredLength];
					new DataInputStream(encodedIn).readFully(response);
				}
			}
			c.close();
			return response;
		} finally {
			if (sourceIn != null) {
				sourceIn.close();
			}
			if (encodedIn != null) {
				encodedIn.close();
			}
			if (s != null) {
				s.close();
			}
			if (c != null) {
				c.close();
			}
			if (encodedOut != null) {
				encodedOut.close();
			}
		}
	}
	
	/**
	 * Each pass of the loop makes one GET. A 200 response saves the body, and a 301, 302 or 303
	 * response replaces downloadUrl so the next pass follows the Location. Any other code or
	 * exception ends the loop with an error alert. The loop also stops when cancelled is set.
	 */
	final void download(String url, String title) {
		// also set on errors to end the retry loop
		boolean success = false;
		
		cancelled = false;
		
		// Every double quote becomes "%22". For example, a"b"c gives "a%22", then "a%22b%22", and
		// finally the rest "c".
		int nestedQuotePos = url.indexOf('"');
		if (nestedQuotePos >= 0) {
			// escape double quotes in the URL
			downloadUrl = "";
			while (nestedQuotePos >= 0) {
				downloadUrl += url.substring(0,nestedQuotePos)+"%22";
				url = url.substring(nestedQuotePos+1);
				nestedQuotePos = url.indexOf('"');
			}
			downloadUrl += url; // rest
		} else {
			downloadUrl = url;
		}
		
		fileName = title;
		if (!downloadUrl.equals("")) {
			while (!success && !cancelled) {
				
				HttpConnection c = null;
				InputStream is = null;
				try {
					c = (HttpConnection) Connector.open(downloadUrl);
					c.setRequestMethod(HttpConnection.GET);
					c.setRequestProperty("User-Agent", "YT/2.0 (Windows NT 6.1; WOW64; rv:24.0)");
					is = c.openInputStream();
					if (c.getResponseCode() == HttpConnection.HTTP_OK) {
						// A name is worked out only when the caller passed an empty title. It then
						// stays the same on later passes after a redirect.
						if (fileName.length() <= 0) {
							String contentDisposition = c.getHeaderField("Content-Disposition");
							String header = "filename=";
							// The header must begin exactly with "filename=". For example,
							// "filename=clip.mp3" gives "clip.mp3", with any slashes turned into
							// '_'.
							if (contentDisposition != null && contentDisposition.startsWith(header)) {
								fileName = contentDisposition.substring(header.length());
								fileName = fileName.replace('\\','_');
								fileName = fileName.replace('/','_');
							} else {
								// Unsafe characters in the title become '_'. For example, "A/B:
								// C?" gives "A_B__C_", and then ".3gp" or ".mp4" or ".mp3" is
								// added.
								fileName = videoTitle;
								fileName = fileName.replace('\\','_');
								fileName = fileName.replace('/','_');
								fileName = fileName.replace(' ','_');
								fileName = fileName.replace(':','_');
								fileName = fileName.replace('>','_');
								fileName = fileName.replace('<','_');
								fileName = fileName.replace('*','_');
								fileName = fileName.replace('?','_');
								fileName = fileName.replace('\"','_');
								fileName = fileName.replace('\'','_');
								fileName = fileName.replace('|','_');
								if (videoMode) {
									fileName += (QualitySettings.videoFormat() == 0) ? ".3gp" : ".mp4";
								} else {
									fileName += ".mp3";
								}
							}
						}
						
						savedPath = "";
						try {
							savedPath = ImageLoader.resolvePath(fileName, videoMode);
						} catch (IOException e) {
							// Setting success ends the retry loop. savedPath stays empty, so the
							// file step is skipped, and the else branch below adds no second error
							// because success is already true.
							success = true;
							showError(e.toString());
						}
						
						FileConnection fc = null;
						OutputStream os = null;
						if (!savedPath.equals("")) {
							try {
								fc = (FileConnection)Connector.open(savedPath,Connector.READ_WRITE);
								if (!fc.exists()) {
									fc.create();
								} else {
									// An existing file is cut to zero length, so the new body
									// fully replaces it.
									fc.truncate(0);
								}
								
								totalBytes = c.getLength();
								downloadedBytes = 0;
								// Clearing the alert makes writeChunk build and show a new
								// progress alert on the first chunk.
								downloadAlert = null;
								
								os = fc.openOutputStream();
								byte[] b = new byte[22*1024];
								int length = 0;

								// The read runs before the cancel check, so after Cancel at most
								// one more chunk is read. writeChunk does not write it.
								while ((length = is.read(b)) >= 0 && !cancelled) {
									writeChunk(os,b,length);
								}

								// With no declared length, the count at the end of the stream is
								// the length, and this empty chunk shows "Saved as".
								if (totalBytes < 0 && length < 0) {
									totalBytes = downloadedBytes;
									writeChunk(os,b,0);
								}

								// A known-length body that ends short leaves success false. The
								// loop then requests the URL again and rewrites the file from the
								// start.
								if (downloadedBytes == totalBytes) {
									success = true;
								}
							} catch (Exception e) {
								success = true;
								showError("Please verify Preferences->Memory in Use. "+e.toString());
							} finally {
								if (os != null) {
									try { os.close(); } catch (Exception e) { }
								}
								if (fc != null) {
									try { 
										// A cancelled download removes the partial file before the
										// connection closes.
										if (cancelled) {
											fc.delete();
										}
										fc.close();
									} catch (Exception e) { }
								}
							}
						} else if (!success) {
							success = true;
							showError("Please verify Preferences->Memory in Use.");
						}
					} else if (c.getResponseCode() == HttpConnection.HTTP_MOVED_PERM 
							|| c.getResponseCode() == HttpConnection.HTTP_SEE_OTHER
							|| c.getResponseCode() == HttpConnection.HTTP_MOVED_TEMP) {
						downloadUrl = c.getHeaderField("Location");
					} else {
						success = true;
						showError("Server response: "+String.valueOf(c.getResponseCode()) + " " + c.getResponseMessage());
					}
				} catch (Exception e) {
					success = true;
					e.printStackTrace();
					showError("Can't download. Please check access point settings and service availability. " + e.toString());
				} finally {
					if (is != null) {
						try { 
							is.close();
						} catch (Exception e) { }
					}
					if (c != null) {
						try { 
							c.close();
						} catch (Exception e) { }
					}
				}
			}
		} else {
			// An empty URL means there is nothing to fetch, so no request is made.
			showError("Video not available. Please try again later.");
		}
	}
	
	/**
	 * Writes one chunk to the file and updates the progress alert.
	 */
	private synchronized void writeChunk(OutputStream os, byte[] b , int length) throws IOException {
		if (cancelled) return;
		os.write(b,0,length);
		os.flush();
		downloadedBytes+= length;
		boolean newAlert = false;
		if (downloadAlert == null) {
			newAlert = true;
			downloadAlert = new Alert("Downloading","",null,AlertType.INFO);
			Gauge g = new Gauge(null,false,100,0);
			downloadAlert.setIndicator(g);
			downloadAlert.setTimeout(Alert.FOREVER);
			downloadAlert.addCommand(cancelDownloadCommand);
			downloadAlert.setCommandListener(this);
		}
		String s = "";
		// While bytes are still outstanding, progress is shown in whole KB. For example, 512000 of
		// 1024000 bytes shows 500KB of 1000KB (50%). Under 1 KB or with no length, it stays empty.
		if (downloadedBytes < totalBytes || totalBytes < 0) {
			int currentKb = ((int)downloadedBytes)/1024;
			int totalKb = ((int)totalBytes)/1024;
			if (totalKb > 0) {
				int percentage = 100*currentKb/totalKb;
				s = currentKb + "KB of "+totalKb+"KB ("+percentage+"%)";
				downloadAlert.getIndicator().setValue(percentage);
			}
		} else {
			try {
				downloadAlert.setIndicator(null);
			} catch (Exception e) {
				// ignore failure to remove the indicator
			}
			s = savedPath.substring(8/*"file:///".length()*/);
			// On completion, Cancel is swapped for Open and Back. commandAction's download-alert
			// branch handles both.
			downloadAlert.removeCommand(cancelDownloadCommand);
			downloadAlert.addCommand(openCommand);
			downloadAlert.addCommand(backCommand);
			downloadAlert.setTitle("Saved as");
		}
		downloadAlert.setString(s);
		
		// Only the first chunk shows the alert. Later chunks change the text and gauge of the
		// alert already on screen.
		if (newAlert) {
			Display.getDisplay(this).setCurrent(downloadAlert,resultForm);
		}
	}

	/**
	 * The player form is shown only on the STARTED event at media time 0. In video mode, the video
	 * item is attached first. Events wait for commandAction to end, so that the download alert's
	 * return to resultForm comes before the player form.
	 */
	public synchronized void playerUpdate(Player p, String event, Object data) {
		if (event.equals(PlayerListener.STARTED) && new Long(0).equals(data)) {
			VideoControl video;
			// getControl returns null for media without video. Such a file only gets the screen
			// switch, with no video item.
			if (videoMode && (video = (VideoControl)p.getControl("VideoControl")) != null) {
				Item ui = (Item)video.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null);
				try {
					video.setDisplayFullScreen(true);
					playerForm.append(ui);
				} catch (MediaException e) {
					e.printStackTrace();
				}
			}
			Display.getDisplay(this).setCurrent(playerForm);
		} else if (event.equals(PlayerListener.CLOSED)) {
			// Clears the items, so a closed player's video item is not left on the form.
			playerForm.deleteAll();
		}
		
	}
	
	/**
	 * Adding any command to an Alert removes its default dismiss command. The zero-width command
	 * therefore keeps an uncancellable wait on screen, with WaitAlertListener handling it. The
	 * cancellable variant routes Cancel to commandAction. The alert is kept in waitAlert so
	 * commandAction can recognise it as the sender.
	 */
	static void showWaitAlert(YTDownloader midlet, String message, boolean cancellable) {
		Alert a = new Alert("Please wait",message,null,AlertType.INFO);
		Gauge g = new Gauge(null,false,Gauge.INDEFINITE,Gauge.CONTINUOUS_RUNNING);
		a.setIndicator(g);
		a.setTimeout(Alert.FOREVER);
		if (!cancellable) { 
			// zero-width placeholder command instead of Cancel
			a.addCommand(new Command("\u200b",Command.OK,1));
			a.setCommandListener(new WaitAlertListener(midlet));
		} else {
			a.addCommand(cancelWaitCommand);
			a.setCommandListener(midlet);
		}
		midlet.waitAlert = a;
		Display.getDisplay(midlet).setCurrent(midlet.waitAlert);
	}


	/**
	 * These static helpers give the rest of the program access to the MIDlet's private screens and
	 * alerts.
	 */
	static void showSearchFormFor(YTDownloader midlet) {
		midlet.showSearchForm();
	}


	static Form getSearchForm(YTDownloader midlet) {
		return midlet.searchForm;
	}


	/**
	 * The caller picks the screen to show after the alert is dismissed.
	 */
	static void showErrorAndReturn(YTDownloader midlet, String message, Displayable nextForm) {
		Alert a = new Alert("Error",message,null,AlertType.ERROR);
		a.setTimeout(Alert.FOREVER);
		Display.getDisplay(midlet).setCurrent(a,nextForm);
	}

	/**
	 * Builds a new resultForm for each chosen result. videoTitle set here is later used as the
	 * fallback file name and as the audio player header.
	 */
	static void showVideoDetails(YTDownloader midlet, VideoItem vi, Image img) {
		midlet.resultForm = new Form("YT Downloader");
		midlet.videoTitle = vi.title();
		
		StringItem header = new StringItem("",midlet.videoTitle+"\n");
		header.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
		header.setLayout(Item.LAYOUT_CENTER);
		midlet.resultForm.append(header);
 		// The image side is the smaller form dimension minus 10. For example, a 240x320 form gives
 		// 230.
 		int imgSize;
 		if (midlet.resultForm.getWidth() < midlet.resultForm.getHeight()) {
 			imgSize = midlet.resultForm.getWidth() - 10; 
 		} else {
			imgSize = midlet.resultForm.getHeight() - 10;
 		}
 		
		// A missing image, or one that fails to scale, leaves out the picture but keeps the text.
		if (img != null) {
			Image i = ImageLoader.scaleImage(img, imgSize);
			if (i != null) {
				ImageItem ii = new ImageItem(null, i,ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null);
				midlet.resultForm.append(ii);
			}
		}
		String desc = "Duration: "+ImageLoader.formatDuration(vi.duration())+"\nUploaded by: "+vi.uploader()+"\nViews: "+vi.views()+"\n\n"+vi.description();
		StringItem descriptionItem = new StringItem("",desc);
		descriptionItem.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_PLAIN,Font.SIZE_SMALL));
		descriptionItem.setLayout(Item.LAYOUT_LEFT);

		midlet.resultForm.append(descriptionItem);
		
		// Video, Audio and Back reach commandAction's resultForm branch, which starts
		// startDownload or rebuilds the search form.
		midlet.resultForm.addCommand(videoCommand);
		midlet.resultForm.addCommand(audioCommand);

		midlet.resultForm.addCommand(backCommand);
		midlet.resultForm.setCommandListener(midlet);
		Display.getDisplay(midlet).setCurrent(midlet.resultForm);
	}


	static void showErrorMessage(YTDownloader midlet, String s) {
		midlet.showError(s);
	}

	
}

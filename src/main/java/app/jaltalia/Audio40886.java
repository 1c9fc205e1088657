/*
 * Audio player screen. It shows a playlist that is either built from resource arrays or loaded by
 * Audio40886_PlaylistManager, and it drives an AudioService and an AudioCacheService bound in
 * onStart and unbound in onStop. User actions become intents sent with startService. The services
 * answer through receivers registered in onStart, which update the seek bar, buttons, title and
 * list. Shuffle and repeat modes live in a shared preferences file and are copied into both the
 * local and the service playlist. List scroll position and track info dialog state are kept across
 * pauses and restarts.
 */
package app.jaltalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Audio40886 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Ids passed to showDialog. The progress dialog is shown first, and onPrepareDialog then
	 * starts the loader for the chosen track. Id 0 is the about dialog handled in onCreateDialog.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private static final int DIALOG_SHOW_TRACK_INFO = 2;
	/**
	 * One day in milliseconds: 24 * 60 * 60 * 1000 = 86400000. It is the maximum age sent when
	 * loading a saved playlist.
	 */
	private static final int MILLISECS_PER_DAY = 86400000;

	/**
	 * Index of this screen in the navigation spinner. It is looked up in onCreate only while it is
	 * still -1.
	 */
	int themeId = -1;
	/**
	 * The playlist shown in the list. Receiver broadcasts replace it, and canSeek compares it with
	 * the service's playlist to decide whether the controls act on the service.
	 */
	Playlist playlist;
	private StreamMode playerType = StreamMode.STREAM;
	/**
	 * Scroll offset of the track info dialog. It is saved and restored with the instance state,
	 * and showTrackInfoFields sets it back to 0.
	 */
	int trackInfoScrollY;
	/**
	 * Added to list positions to get playlist indexes. This class never assigns it, so it is 0
	 * here.
	 */
	private int listOffset;
	/**
	 * A single toast reused by showToast, so a new message replaces the text of the previous one.
	 */
	private Toast toast = null;
	
	/**
	 * Task started by refreshPlaybackUi. A running one is cancelled before a new one starts, and
	 * again in onStop.
	 */
	private CacheStateTask playlistTask;

	AudioCacheService audioCacheService;
	AudioService audioService;
	boolean serviceBound = false;
	/**
	 * Marks a bindService call in progress, so onStart does not bind again while the connection is
	 * pending. onStop clears it together with serviceBound.
	 */
	private boolean serviceBinding = false;
	private Audio40886$AudioServiceReceiver audioStateReceiver;
	/**
	 * True when the track list must be expanded by the playlist manager rather than read straight
	 * from resources. It decides whether onStop saves the playlist.
	 */
	private boolean playlistExpandable;
	private Parcelable listState;
	private boolean retainingInstance;
	private View trackInfoView;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	/**
	 * Saved with the instance state. When it is set, onCreate loads the playlist with a maximum
	 * age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	private Audio40886$PlaylistManagerReceiver playlistReceiver;
	private Audio40886$SetRingtoneReceiver ringtoneReceiver;
	/**
	 * Feature switches for the context menu entries and the share action. All start on, and this
	 * class never turns them off.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareActionVisible = true;
	boolean wasStopped = false;
	/**
	 * Set when the spinner was requested before the refresh menu item existed; onCreateOptionsMenu
	 * then starts the spinner once the item is created.
	 */
	private boolean refreshInProgress;
	private ImageView backgroundImage;
	/**
	 * Whether the options menu keeps its refresh item. It is set when the playlist must be
	 * expanded.
	 */
	private boolean needsRefresh;
	private MenuItem refreshItem;
	private ImageButton playButton;
	private ImageButton pauseButton;

	TrackInfoTask trackInfoTask;
	TrackInfoTask trackLoadingTask;
	
	TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	SeekBar seekBar;

	String statusText;
	
	/**
	 * Posts follow-up work from onPrepareDialog to the UI thread, so a toast or retry runs after
	 * the dialog preparation has returned.
	 */
	private final Handler handler = new Handler();

	private ServiceConnection audioConnection = new PlaybackConnection(this);
	private ServiceConnection cacheConnection = new CacheConnection(this);

	/**
	 * Started when the service reports playing, preparing or stopped, and stopped on pause.
	 */
	PositionTicker positionTicker = new PositionTicker(new BlinkRunnable(this));

	/**
	 * Posted on the seek bar one second after updateSeekBar finds the service playing.
	 */
	Runnable progressUpdater = new ProgressRunnable(this);
	/**
	 * Tracks the cache service binding, so onStart binds once and onStop unbinds only when bound.
	 */
	boolean cacheServiceBound;

	/**
	 * Builds the now-playing line. It starts with the title, adds whichever of album, artist and
	 * year exist in parentheses joined by commas, then adds the source for named items. An item
	 * with no title gives its source alone. For example, title Song with no album, artist A and
	 * year 1999 gives Song (A, 1999). A null item still returns listening_to formatted with an
	 * empty string.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";

		if (item != null) {
			String result = item.getTitle();
			if (result != null && result.length() > 0) {
				nowPlayingText = result;

				final String album = item.getAlbum();
				final String artist = item.getArtist();
				final String year = item.getYear();
				final boolean hasAlbum = (album != null && album.length() > 0);
				final boolean hasArtist = (artist != null && artist.length() > 0);
				final boolean hasYear = (year != null && year.length() > 0);

				if (hasAlbum || hasArtist || hasYear) {
					nowPlayingText += " (";
					if (hasAlbum) {
						nowPlayingText += album;
						if (hasArtist) {
							nowPlayingText += ", " + artist;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasArtist) {
						nowPlayingText += artist;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				// The source follows the title, after a space whenever text comes before it.
				if (item.isNamed()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.getSource();
				}
			} else {
				result = item.getSource();
				if (result != null && result.length() > 0) {
					nowPlayingText = item.getSource();
				}
			}
		}

		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Checks conditions in order and reports the first failure as a long toast. External storage
	 * must be mounted, a playlist loaded, the index valid, and the item not a live stream. Only a
	 * ringtone also needs a phone radio; notification and alarm sounds skip that check. The work
	 * itself goes to SetRingtoneService with the item, the playlist folder and the RingtoneManager
	 * type.
	 */
	private void setAsRingtone(int trackIndex, int type) {
		String media = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(media)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.hasItem(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (!item.getStreamMetadata().isLive()) {
						boolean okToProceed = false;
						// A device whose phone type is NONE cannot ring, so ringtones are refused
						// there. A missing telephony service counts as able to ring.
						TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
						if (telephonyManager != null) {
							int phoneType = telephonyManager.getPhoneType();
							if (phoneType != TelephonyManager.PHONE_TYPE_NONE) {
								okToProceed = true;
							}
						} else {
							okToProceed = true;
						}

						if (okToProceed || type != RingtoneManager.TYPE_RINGTONE) {
							Intent intent = new Intent(Audio40886.this, SetRingtoneService.class);
							intent.putExtra("xq55.jaltalia.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("xq55.jaltalia.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("xq55.jaltalia.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						} else {
							Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						}
					} else {
						// getRingtoneLabel throws for any type other than ringtone, notification
						// or alarm; callers here pass only those three.
						String typeString = getRingtoneLabel(type);
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString), Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else {
			String typeString = getRingtoneLabel(type);
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Creates the PlaylistAdapter on first use and afterwards only swaps its playlist, so the list
	 * keeps one adapter. It then restores the scroll position saved by saveListPosition, which
	 * defaults to the top. A null list view skips everything.
	 */
	void refreshListAdapter(ListView listView) {
		if (listView != null) {
			ListAdapter oldAdapter = getListAdapter();
			if (oldAdapter == null) {
				PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, R.layout.audio_list_row_audio40886);
				setListAdapter(adapter);
			} else {
				PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
				if (adapter != null) {
					adapter.setPlaylist(playlist);
				}
			}

			// getPreferences is this activity's own file, separate from the shared file that holds
			// the play modes.
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				int position = preferences.getInt("listIndex", 0);
				int top = preferences.getInt("listTop", 0);
				ListView view = getListView();
				view.setSelectionFromTop(position, top);
			}
		}
	}

	/**
	 * A null or empty message shows nothing.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Tells whether the cache service holds a local copy of the given source.
	 */
	boolean isCached(String source) {
		// Both the service and a non-empty source are needed before asking the service for a path.
		// Whether the file exists on disk is the answer.
		return audioCacheService != null && source != null && source.length() > 0
				&& new File(audioCacheService.getPath(source)).exists();
	}

	/**
	 * Hands the given playlist to the audio service, keeping the service's current track and state.
	 */
	void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without a service and a new playlist. If the service has no playlist,
		// the new one is handed over as it is. If the service's playlist equals the activity's
		// current one, only the state is copied. If it is the same playlist in another form, the
		// new playlist takes the service's current index. If it is another playlist altogether,
		// the method returns without handing anything over.
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.clearState();

				if (!servicePlaylist.equalsPlaylist(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = servicePlaylist.getCurrentIndex();
					// When the index is -1, or points at a track other than the one the service is
					// playing, the playing item is searched for in the new playlist, first as an
					// item and then by its source.
					if (index == -1 || !AudioItem.isSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
						// Try to find current item in the new playlist
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							index = newPlaylist.indexOf(audioItem);
							if (index == -1) {
								index = newPlaylist.indexOf(audioItem.getSource());
							}
						} else {
							index = -1;
						}
					}
					// The index is applied only when the new playlist reports having that item;
					// otherwise its own current index stays.
					if (newPlaylist.hasItem(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}

				// The service's playback state is copied into the new playlist before the service
				// receives it.
				newPlaylist.setState(audioService.getState());
			}

			audioService.setPlaylist(newPlaylist);
			audioService.reset();
		}
	}
	
	/**
	 * Any order other than the two named ones shows the off icon. A screen without the indicator
	 * view skips the update.
	 */
	void updateShuffleIcon(PlaybackOrder mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			switch (mode) {
			case SEQUENTIAL:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			case SHUFFLE:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_on));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_shuffle_off));
				break;
			}
		}
	}

	/**
	 * Applies the order to the local playlist and to the service's playlist, shuffling each when
	 * shuffle turns on. It then updates the icon, stores the mode name under PLAYLIST_MODE, and
	 * shows the message if there is one.
	 */
	private void setPlaylistMode(PlaybackOrder mode, String message) {
		if (playlist != null) {
			playlist.setPlaybackOrder(mode);
			if (mode == PlaybackOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (audioService != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				servicePlaylist.setPlaybackOrder(mode);
				if (mode == PlaybackOrder.SHUFFLE) {
					if (playlist != null) {
						// When servicePlaylist.isSameAs(playlist) holds, the service playlist is
						// not shuffled here; otherwise it gets its own shuffle.
						if (!servicePlaylist.isSameAs(playlist)) {
							servicePlaylist.shuffle();
						}
					} else {
						servicePlaylist.shuffle();
					}
				}
			}
		}
		
		updateShuffleIcon(mode);
		
		// Stored in the shared file that getPlaylistMode reads, so the choice outlives this
		// activity and applies to playlists loaded later.
		SharedPreferences preferences = getSharedPreferences("xq55.jaltalia.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Unknown modes show the off icon. A screen without the indicator view skips the update.
	 */
	void updateRepeatIcon(RepeatMode mode) {
		ImageView imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			switch (mode) {
			case OFF:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			case ONE_TRACK:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_one));
				break;
			case ALL_TRACKS:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_all));
				break;
			default:
				imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_indicator_repeat_off));
				break;
			}
		}
	}
	
	/**
	 * Sets the mode on the service and on the local playlist. It then updates the icon, stores the
	 * name under REPEAT_MODE, and shows the message if there is one, as setPlaylistMode does.
	 */
	private void setRepeatMode(RepeatMode mode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		
		updateRepeatIcon(mode);
		
		SharedPreferences preferences = getSharedPreferences("xq55.jaltalia.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * show true means the pause button is visible and play is hidden. It is forced to false unless
	 * the service holds this screen's playlist, so playback from elsewhere shows a play button
	 * here.
	 */
	void updatePlayPauseButtons(boolean show) {
		if (show && canSeek()) {
			show = true;
		} else {
			show = false;
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (show) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (show) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Makes position current in the local playlist, hands that playlist to the service, and starts
	 * the service's play action with the track index. If the service is not bound yet, the same
	 * intent is used to bind it; otherwise the seek bar is refreshed at once. Nothing happens when
	 * audioService is null or the adapter has no item at position.
	 */
	private void playTrack(int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		// The list adapter must already be set. The item at position is only used to check that a
		// track exists there.
		AudioItem item = (AudioItem) getListAdapter().getItem(position);
		if (item != null) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.reset();
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("xq55.jaltalia.extra.TRACK_INDEX", position);

				startService(intent);
				// With the view cleared, the next updateSeekBar call sets the title from the
				// service.
				trackTitleView = null;
				// KLUDGE: Were we notified that service is actually running
				if (!serviceBound) {
					serviceBinding = true;
					bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
				} else {
					updateSeekBar();
				}
			}
		}		
	}

	private void setTotalTime(String label) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(label);
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneLabel(int type) {
		String typeString = "";
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			typeString = getString(R.string.ringtone);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_ALARM:
			typeString = getString(R.string.alarm_sound);
			break;
		default :
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return typeString;
	}

	/**
	 * The view is looked up on first use; a layout without it makes the call do nothing.
	 */
	void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/** Nothing to reset: the seek bar is looked up again by updateSeekBar. */
	static void resetSeekBar() {
	}

	/**
	 * Returns -1 when no playlist is loaded.
	 */
	int getCurrentIndex() {
		return playlist != null ? playlist.getCurrentIndex() : -1;
	}

	void resetTrackInfo() {
		trackInfoTask = null;
	}

	void clearTrackInfoPending() {
		trackInfoItem = null;
	}

	/** New track info opens scrolled to its top. */
	void showTrackInfoFields() {
		trackInfoScrollY = 0;
	}

	/** Shows a player found paused at bind time as paused. */
	void syncPlaybackControls() {
		updatePlayPauseButtons(false);
		positionTicker.stop();
	}

	/**
	 * Needs a non-null audioService. Any running CacheStateTask is cancelled, and a new one is
	 * started for this activity.
	 */
	void refreshPlaybackUi() {
		updatePlayPauseButtons(audioService.isPlaying());
		updateShuffleIcon(getPlaylistMode());
		updateRepeatIcon(getRepeatMode());

		if (playlistTask != null) {
			playlistTask.cancel(true);
		}
		playlistTask = new CacheStateTask();
		playlistTask.activity = this;
		playlistTask.execute();
	}

	/** The cache service reference is kept; only its state is dropped from the list. */
	void clearCacheState() {
		if (playlistTask != null) {
			playlistTask.cancel(true);
			playlistTask = null;
		}
	}

	/**
	 * statusText keeps the title even when no view exists, so it can be saved with the instance
	 * state and compared with the no-track string by the receivers.
	 */
	final void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks Audio40886_PlaylistManager to expand the resource playlist. The resource arrays go by
	 * id, and the result is to be saved to the JSON file. The refresh spinner starts, and the
	 * playlist receiver hides it when expansion ends or fails.
	 */
	final void expandPlaylist() {
		Intent intent = new Intent("xq55.jaltalia.Audio40886.PlaylistManager.action.EXPAND", null, this, Audio40886_PlaylistManager.class);

		String path = "Audio40886/playlist_346611_99921_40886";
		// Unlike in onCreate, this builder gets no resources; the arrays travel as ids in the
		// intent instead.
		Playlist playlist = new PlaylistBuilder(this)
				.setPath(path)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaybackOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();
		if (playlist != null) {
			intent.putExtra("xq55.jaltalia.PlaylistManager.extra.PLAYLIST", playlist);
			intent.putExtra("xq55.jaltalia.PlaylistManager.extra.FILES_RES_ID", R.array.Audio40886_track_files);
			intent.putExtra("xq55.jaltalia.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio40886_track_titles);
			intent.putExtra("xq55.jaltalia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio40886_track_descriptions);
			intent.putExtra("xq55.jaltalia.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio40886_track_types);
			intent.putExtra("xq55.jaltalia.PlaylistManager.extra.FILENAME", "Audio40886_playlist.json");
			intent.putExtra("xq55.jaltalia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

			startService(intent);
			showRefreshProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			refreshListAdapter(listView);
		}
	}

	/**
	 * Reads REPEAT_MODE from the shared preferences file, defaulting to OFF when nothing is
	 * stored.
	 */
	final RepeatMode getRepeatMode() {
		RepeatMode mode = null;
		SharedPreferences preferences = getSharedPreferences("xq55.jaltalia.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String modeString = preferences.getString("REPEAT_MODE", RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getRepeatMode();
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = RepeatMode.OFF;
			}
		}
		return mode;
	}

	/**
	 * Reads PLAYLIST_MODE from the shared preferences file, defaulting to SEQUENTIAL when nothing
	 * is stored.
	 */
	final PlaybackOrder getPlaylistMode() {
		PlaybackOrder mode = null;
		SharedPreferences preferences = getSharedPreferences("xq55.jaltalia.AudioActivity", MODE_PRIVATE);
		if (preferences != null) {
			String modeString = preferences.getString("PLAYLIST_MODE", PlaybackOrder.SEQUENTIAL.name());
			mode = PlaybackOrder.valueOf(modeString);
		}
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.getPlaybackOrder();
			} else if (audioService != null) {
				mode = audioService.getPlaybackOrder();
			} else {
				mode = PlaybackOrder.SEQUENTIAL;
			}
		}
		return mode;
	}

	/**
	 * Saves the first visible row and its pixel offset, so refreshListAdapter can restore the
	 * exact scroll, together with the playlist's state name and current track. For example, row 5
	 * starting 12 pixels above the top is stored as listIndex 5 and listTop -12. An empty list
	 * stores an offset of 0.
	 */
	private void saveListPosition() {
		ListView listView = getListView();
		// Save index and top position
		int index = listView.getFirstVisiblePosition();
		View view = listView.getChildAt(0);
		int top = (view == null ? 0 : view.getTop());
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);

				if (playlist != null) {
					editor.putString("playerState", playlist.getState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());					
				}

				editor.commit();
			}
		}


	}

	/**
	 * True only when the service exists and its playlist is the same playlist as this screen's. It
	 * gates the receivers, the seek bar, and the service path of the prev and next buttons.
	 */
	final boolean canSeek() {
		boolean active = false;

		if (audioService != null) {
			if (playlist != null) {
				Playlist otherPlaylist = audioService.getPlaylist();
				if (playlist.isSamePlaylist(otherPlaylist)) {
					active = true;
				}
			}
		}

		return active;
	}

	/**
	 * Prefers the service's track title, plus the source for named items. Without a service track,
	 * it describes the local current item. Failing both, it names this screen's activity title.
	 * The result is always a plain-text ACTION_SEND intent.
	 */
	private Intent buildShareIntent() {

		String shareText = "";

		if (audioService != null  && audioService.hasTrack()) {

			String trackTitle = audioService.getTrackTitle();
			// The no-track placeholder is not shared; the text stays empty and a later fallback
			// applies.
			if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
				shareText = getString(R.string.listening_to, trackTitle);
			}

			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (item.isNamed()) {
					if (shareText.length() > 0) {
						shareText += " ";
					}
					shareText += item.getSource();
				}
			}
		} else if (playlist != null) {
			if (playlist.getCurrentIndex() != -1) {
				AudioItem item = playlist.getCurrentItem();
	
				shareText = buildNowPlayingText(item);
			}
		}

		if (shareText.length() == 0) {
			shareText = getString(R.string.listening_to, NavigationHelper.getActivityTitle(this, themeId));
		}

		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);

		return intent;
	}

	/**
	 * Before the menu item exists, only the request is remembered. onCreateOptionsMenu calls this
	 * again once it finds the item, which shows the spinner and clears the flag.
	 */
	private void showRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			refreshInProgress = false;
		} else {
			refreshInProgress = true;
		}
	}

	/**
	 * Clears the pending request too, so a later menu creation does not restart the spinner.
	 */
	final void hideRefreshProgress() {
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		refreshInProgress = false;
	}

	/**
	 * Looks the bar up on every call, because onStop clears it. The bar is enabled only for this
	 * screen's playlist. Its maximum is then the service's duration and its progress the current
	 * position, and -1 from the service shows as 0:00. While playing, progressUpdater is posted
	 * one second later. A new SeekBarListener is attached on each call.
	 */
	final void updateSeekBar() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && canSeek()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					if (trackTitleView == null) {
						setTrackTitle(audioService.getTrackTitle());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBarListener(this));
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
			}
		}
	}
	
	/**
	 * Sends the current playlist to the manager, to be written to the same JSON file that the LOAD
	 * request in onCreate reads.
	 */
	final void savePlaylist() {
		Intent intent = new Intent("xq55.jaltalia.Audio40886.PlaylistManager.action.SAVE", null, this, Audio40886_PlaylistManager.class);
		intent.putExtra("xq55.jaltalia.PlaylistManager.extra.FILENAME", "Audio40886_playlist.json");
		intent.putExtra("xq55.jaltalia.PlaylistManager.extra.PLAYLIST", playlist);

		startService(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		ActivityTracker.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Play hands the local playlist to the service and starts from its current index, or from 0
	 * without a playlist. Prev and next go to the service only when it holds this playlist;
	 * otherwise they move the local index and redraw the list. The shuffle box switches between
	 * the two orders, and the repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View v) {
		if (v != null) {
			final int id = v.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.reset();

					Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					playIntent.putExtra("xq55.jaltalia.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
					playIntent.putExtra("xq55.jaltalia.extra.PLAYER_TYPE", 0);

					startService(playIntent);
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(pauseIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}
			} else if (id == R.id.prev) {
				// canSeek being true means audioService is non-null here.
				if (canSeek()) {
					Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
					startService(prevIntent);
				} else if (playlist != null) {
					playlist.previous();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (canSeek()) {
					Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(nextIntent);
				} else if (playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle_box) {
				final PlaybackOrder mode = getPlaylistMode();
				
				if (mode == PlaybackOrder.SEQUENTIAL) {
					setPlaylistMode(PlaybackOrder.SHUFFLE, "Shuffle is on.");
				} else {
					setPlaylistMode(PlaybackOrder.SEQUENTIAL, "Shuffle is off.");
				}
			} else if (id == R.id.indicator_repeat_box) {
				final RepeatMode mode = getRepeatMode();

				switch (mode) {
				case OFF:
					setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
				}
			}
		}
	}

	/**
	 * Each menu item carries the list position as its id and the action as its group. listOffset
	 * turns the position into a playlist index. A group with no case here, or an item id of -1,
	 * goes to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		int position = item.getItemId();
		if (position != -1) {
			position += listOffset;
			int type = item.getGroupId();
			switch (type) {
			case 6: // track info
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						trackItem.getStreamMetadata().isLive();
						trackInfoItem = trackItem;
						// The progress dialog's onPrepareDialog starts the loader for
						// trackInfoItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			case 1: // ringtone
				if (ringtoneEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2: // notification sound
				if (notificationEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3: // alarm sound
				if (alarmEnabled) {
					setAsRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;

			case 4: // share
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem trackItem = playlist.getItem(position);
						if (trackItem != null) {
							String shareText = buildNowPlayingText(trackItem);
							if (shareText == null || shareText.length() == 0) {
								shareText = getString(R.string.listening_to, NavigationHelper.getActivityTitle(this, themeId));
							}
							intent = new Intent();
							intent.setAction(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Remote, non-live tracks only. A bound cache service downloads directly; otherwise an
			// intent starts the service with the same source. The last flag is true here and false
			// for download to device, on both paths.
			case 11: // stream to device
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isRemote() && !trackItem.getStreamMetadata().isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.getSource(), false, true);
							// break leaves the switch and skips the intent fallback.
							break;
						}
						Intent downloadIntent = new Intent("xq55.jaltalia.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
						downloadIntent.putExtra("xq55.jaltalia.extra.FROM_URI", trackItem.getSource());
						downloadIntent.putExtra("xq55.jaltalia.extra.AUTOPLAY", true);
						startService(downloadIntent);
					}
				}
				break;
			case 12: // download to device
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null && trackItem.isRemote() && !trackItem.getStreamMetadata().isLive()) {
						if (audioCacheService != null) {
							audioCacheService.download(trackItem.getSource(), false, false);
							break;
						}
						Intent downloadIntent = new Intent("xq55.jaltalia.AudioCache.action.DOWNLOAD", null, this, AudioCacheService.class);
						downloadIntent.putExtra("xq55.jaltalia.extra.FROM_URI", trackItem.getSource());
						downloadIntent.putExtra("xq55.jaltalia.extra.AUTOPLAY", false);
						startService(downloadIntent);
					}
				}
				break;
			case 13: // cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						audioCacheService.cancelDownload(trackItem.getSource());
					}
				}
				break;
			// For the track the service is on, playback is also rewound to 0. In both cases the
			// saved progress for the item's name is set to 0 when the cache service is bound, and
			// the list is redrawn if anything changed.
			case 18: // reset progress
				if ((audioService != null) && (playlist != null)) {
					boolean isResettingCurrentTrack = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrent(position)) {
							isResettingCurrentTrack = true;
						}
					}
					boolean progressReset = false;
					if (isResettingCurrentTrack) {
						audioService.reset();
						audioService.setAutoPlay(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemName(position), 0);
						}
						progressReset = true;
					} else {
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getItemName(position), 0);
							progressReset = true;
						}
					}
					if (progressReset) {
						BaseAdapter adapter = (BaseAdapter)getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19: // delete from device
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(position);
					if (trackItem != null) {
						if (audioCacheService != null) {
							audioCacheService.delete(trackItem.getSource());
							break;
						}
						Intent deleteIntent = new Intent("xq55.jaltalia.AudioCache.action.DELETE", null, this, AudioCacheService.class);
						deleteIntent.putExtra("xq55.jaltalia.extra.FROM_URI", trackItem.getSource());
						startService(deleteIntent);
					}
				}
				break;
			// Acts only when the chosen row is the service's current track within this playlist.
			case 16: // pause
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrent(position)) {
							isCurrentItem = true;
						}
					}
					if (isCurrentItem) {
						audioService.reset();
						audioService.setAutoPlay(false);

						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
				}
				break;
			case 17: // stop
				if (audioService != null && playlist != null) {
					boolean isCurrentItem = false;
					if (playlist.isSamePlaylist(audioService.getPlaylist())) {
						if (playlist.isCurrent(position)) {
							isCurrentItem = true;
						}
					}
					if (isCurrentItem) {
						audioService.reset();
						audioService.setAutoPlay(false);

						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
				}
				break;
			// Play track and download-and-play both go through playTrack.
			case 14: // play track
				playTrack(position);
				break;
			case 15: // download and play
				playTrack(position);
				break;
			default:
				return super.onContextItemSelected(item);
			}
			return true;
		}
		return super.onContextItemSelected(item);
	}

	/**
	 * Called when the activity is first created.
	 * @param savedInstanceState If the activity is being re-initialized after 
	 *   previously being shut down then this Bundle contains the data it most 
	 *   recently supplied in {@link #onSaveInstanceState}.  <b><i>Note: Otherwise it is null.</i></b>
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);

		/**
		 * Inflate music controls
		 */
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if (stub != null) {
			// NO_ID lets the inflated root keep the id from its own layout.
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			View inflated = stub.inflate();
			if (inflated == null) {
				stub.setVisibility(View.GONE);
			}
		}

		/*
		 * Set up controls
		 */
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null) {
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null) {
			button.setOnClickListener(this);
		}

		View indicator = (View) findViewById(R.id.indicator_shuffle_box);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		indicator = (View) findViewById(R.id.indicator_repeat_box);
		if (indicator != null) {
			indicator.setOnClickListener(this);
		}

		/*
		 * Sort out action bar
		 */
		if (themeId == -1) {
			themeId = NavigationHelper.getActivityIndex(this);
		}
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			NavigationHelper.configureActionBar(actionBar, false);
			NavigationHelper.setupNavigationSpinner(actionBar, themeId);
		}

		ListView listView = getListView();
		registerForContextMenu(listView);

		/*
		 * Load background image
		 */
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageHelper.loadImage(backgroundImage, getResources(), R.drawable.audio40886_background_image);
		}

		/*
		 * Set semi-transparent grey frosting on background image
		 */
		View frostingView = (View) findViewById(R.id.background_frosting);
		if (frostingView != null) {
			frostingView.setBackgroundColor(0x7F333333);
		}

		// Restore UI state from the savedInstanceState.
		boolean trackInfoActive = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending info request counts as active even when the dialog itself was not showing.
			trackInfoActive = (trackInfoItem != null) ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			
			// Restores the deferred spinner request and the refresh item flag.
			refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
			
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		// When the manager is not already loading, the playlist is either requested from it or
		// built from resources at once. While it is loading, its broadcast will supply the
		// playlist, and only the refresh flags and spinner are set up here.
		if (!Audio40886_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.needsExpansion(this,
					R.array.Audio40886_track_types,
					R.array.Audio40886_track_files);
			if (playlistExpandable) {
				needsRefresh = true;
				// A restored track info request or dialog gets a maximum age of 0 instead of one
				// day.
				long maxAge = (!showingTrackInfo && !trackInfoActive) ? MILLISECS_PER_DAY : 0;

				Intent intent = new Intent("xq55.jaltalia.Audio40886.PlaylistManager.action.LOAD", null, this, Audio40886_PlaylistManager.class);
				intent.putExtra("xq55.jaltalia.PlaylistManager.extra.FILENAME", "Audio40886_playlist.json");
				intent.putExtra("xq55.jaltalia.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
				startService(intent);
			} else {
				String path = "Audio40886/playlist_346611_99921_40886";
				playlist = new PlaylistBuilder(this)
				.setPath(path)
				.setResources(this, R.array.Audio40886_track_files, R.array.Audio40886_track_titles, R.array.Audio40886_track_descriptions, R.array.Audio40886_track_types)
				.setLoadMode(PlaylistLoadMode.AUTOMATIC)
				.setPlaybackOrder(getPlaylistMode())
				.setRepeatMode(getRepeatMode())
				.setOwner(getClass().getName())
				.build();

				refreshListAdapter(listView);
			}
		} else {
			// On a fresh start the flags are computed here; on a restore they were read from the
			// bundle above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.needsExpansion(this,
						R.array.Audio40886_track_types,
						R.array.Audio40886_track_files);
				needsRefresh = playlistExpandable;
			}

			if (Audio40886_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}		

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		ActivityTracker.onCreated(this);
		ActivityTracker2.onCreated(this);
	}

	/**
	 * Every item id is the raw list position, and onContextItemSelected adds listOffset again.
	 * Rows outside the playlist get no entries. The track info entry appears only when the row has
	 * an item.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position + listOffset;
		if (playlist != null && playlist.hasItem(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
				menu.add(6, info.position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled) {
				menu.add(1, info.position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2, info.position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3, info.position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Id 0 builds the about dialog, the info id builds an alert around the inflated info layout,
	 * and the progress id builds an indeterminate progress dialog whose cancel listener receives
	 * this activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {
		case 0:
			dialog = AboutDialogFactory.createAboutDialog(this);
			break;
		case DIALOG_SHOW_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// Kept so that onPrepareDialog and onSaveInstanceState can find its fields and scroll
			// view.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			AlertDialog.Builder trackInfoDialogBuilder = new AlertDialog.Builder(this);
			dialog = trackInfoDialogBuilder
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogClickListener(this))
					.setOnCancelListener(new DialogCancelListener(this))
					.create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new TaskCancelListener(this));
			break;

		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * The share provider gets an intent built now, so it describes the track at menu creation. The
	 * refresh item is kept only when needsRefresh is set, and a spinner requested before the menu
	 * existed is started here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();

		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionVisible) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				ShareActionProvider actionProvider = (ShareActionProvider) item.getActionProvider();
				actionProvider.setShareHistoryFileName("share_history.xml");
				Intent intent = buildShareIntent();
				actionProvider.setShareIntent(intent);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		inflater.inflate(R.menu.default_options_menu, menu);

		if (needsRefresh) {
			refreshItem = menu.findItem(R.id.refresh);
			if (refreshInProgress) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Cancels a running track info loader and drops the service and background image references.
	 * Unbinding is done in onStop.
	 */
	@Override
	protected void onDestroy() {
		ActivityTracker.onDestroyed(this);

		super.onDestroy();

		AudioService boundService = audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * A tap plays that row's track; negative indexes are ignored.
	 */
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			playTrack(trackIndex);
		}

		super.onListItemClick(l, v, position, id);
	}

	/**
	 * Items not handled in the switch go to NavigationHelper and then to the superclass. Repeat
	 * items count as handled only when a playlist exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int itemId = item.getItemId();

		boolean handled = false;

		switch (itemId) {
		case R.id.stop:
			if (audioService != null) {
				Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(stopIntent);
			}
			handled = true;
			break;
		case R.id.refresh:
			// Saves the scroll position first, so the list returns to it when the expanded
			// playlist is shown.
			saveListPosition();
			expandPlaylist();
			handled = true;
			break;
		case R.id.share:
			Intent intent = buildShareIntent();
			startActivity(intent);
			handled = true;
			break;
		case R.id.shuffle_mode_on:
			setPlaylistMode(PlaybackOrder.SHUFFLE, null);
			break;
		case R.id.shuffle_mode_off:
			setPlaylistMode(PlaybackOrder.SEQUENTIAL, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				AudioService boundService = audioService;
			}
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		}

		if (!handled) {
			handled = NavigationHelper.handleMenuItem(this, item);
		}

		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}

		return handled;
	}

	/**
	 * Saves the scroll position and play state every time the screen leaves the foreground.
	 */
	@Override
	protected void onPause() {
		ActivityTracker.onPaused();
		ActivityTracker.onPauseActivity(this);

		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each field's heading, divider and text are shown only when the field is
	 * non-empty; the title always shows, with a placeholder when it is empty. For the progress
	 * dialog, the loader depends on the item: live streams use StringTrackLoader, assets use
	 * AssetTrackLoader on an opened descriptor, and other sources use UrlTrackLoader.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_SHOW_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							textView.setText(trackInfoTitle);
						} else {
							textView.setText(getString(R.string.track_has_no_title));
						}
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = (View) trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = (View) trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = (View) trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = (View) trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = (View) trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null) {
							heading.setVisibility(View.VISIBLE);
						}
						if (line != null) {
							line.setVisibility(View.VISIBLE);
						}
						if (textView != null) {
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog has laid out its
								// text.
								scrollView.post(new ScrollRunnable(this, scrollView));
							}
						}
					} else {
						if (heading != null) {
							heading.setVisibility(View.GONE);
						}
						if (line != null) {
							line.setVisibility(View.GONE);
						}
						if (textView != null) {
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			if (trackInfoItem != null) {
				AudioItem item = trackInfoItem;
				boolean handleAsStream = item.getStreamMetadata().isLive();
				if (handleAsStream) {
					trackInfoItem = item;
					trackInfoTask = new StringTrackLoader(new MetadataCallback(this, item));
					((StringTrackLoader)trackInfoTask).execute(item.getSource());
				} else {
					trackInfoItem = item;
					InfoCallback infoHandler = new InfoCallback(this, item);
					if (item.isAsset()) {
						trackInfoTask = new AssetTrackLoader(infoHandler);
						try {
							String source = item.getSource();
							String folder = playlist.getFolder();
							// Asset paths are relative to the playlist folder when it has one.
							if (folder != null && !"".equals(folder)) {
								source = folder + '/' + source;
							}
							AssetFileDescriptor afd = getAssets().openFd(source);
							((AssetTrackLoader)trackInfoTask).execute(afd);
						} catch (IOException e) {
							// An asset that cannot be opened clears the request and posts
							// TrackLoadRunnable for the item.
							e.printStackTrace();
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new TrackLoadRunnable(this, item));
							}
						}
					} else {
						trackInfoTask = new UrlTrackLoader(infoHandler);
						((UrlTrackLoader)trackInfoTask).execute(item.getSource());
					}
				}				
			} else {
				// With no pending item, a ToastRunnable is posted instead.
				if (handler != null) {
					handler.post(new ToastRunnable(this));
				}
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the stored shuffle and
	 * repeat modes.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				PlaybackOrder mode = getPlaylistMode();
				int menuId = (mode == PlaybackOrder.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				RepeatMode repeatMode = getRepeatMode();
				int menuId = R.id.repeat_mode_off;
				switch (repeatMode) {
				case OFF:
					menuId = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;
				}
				item = subMenu.findItem(menuId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			ActivityTracker.onRestarted();
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
		// Held until onResume, when it is applied to the list and then dropped.
		listState = bundle.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		ActivityTracker.onResumed(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		// onPause sets this back to false.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list scroll state, the track info request, the dialog fields and scroll offset,
	 * the refresh flags and the status text. onCreate and onRestoreInstanceState read them back
	 * under the same keys.
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Save list scroll state
		listState = getListView().onSaveInstanceState();
		bundle.putParcelable("listState", listState);

		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The offset is read only while the dialog is showing; otherwise the earlier value in the
		// field is not saved.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		// Save state for refresh action
		bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
		bundle.putBoolean("NeedRefreshAction", needsRefresh);

		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);

		bundle.putString("StatusText", statusText);
	}

	/**
	 * Binds the cache and audio services and registers the three receivers, each only if that is
	 * not already done, then draws the seek bar. onStop undoes each of these steps, so the two
	 * must stay in step.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		ActivityTracker.onStarted();

		NavigationHelper.selectNavigationItem(getSupportActionBar(), themeId);

		playerType = PodcastPreferences.getPlayerType(this);

		if (!cacheServiceBound) {
			bindService(new Intent("xq55.jaltalia.AudioCache.action.START", null, this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Bind to the audio service unless already bound or binding
		if (!serviceBound && !serviceBinding)  {
			serviceBinding = true;

			Intent intent = new Intent("xq55.jaltalia.audio.action.START", null, this, AudioService.class);
			intent.putExtra("xq55.jaltalia.extra.PLAYER_TYPE", 0);

			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioStateReceiver == null) {
			IntentFilter filter = new IntentFilter("xq55.jaltalia.broadcast.STATE_CHANGED");
			filter.addAction("xq55.jaltalia.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("xq55.jaltalia.broadcast.POSITION_CHANGED");
			filter.addAction("xq55.jaltalia.broadcast.TRACK_CHANGED");
			filter.addAction("xq55.jaltalia.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioStateReceiver = new Audio40886$AudioServiceReceiver(this);
			if (audioStateReceiver != null) {
				registerReceiver(audioStateReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("xq55.jaltalia.SetRingtoneService.RINGTONE_SET");
			filter.addAction("xq55.jaltalia.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new Audio40886$SetRingtoneReceiver(this);
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("xq55.jaltalia.Audio40886.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("xq55.jaltalia.Audio40886.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("xq55.jaltalia.Audio40886.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("xq55.jaltalia.Audio40886.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("xq55.jaltalia.Audio40886.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new Audio40886$PlaylistManagerReceiver(this);
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, filter);
			}
		}

		// If the service is not bound yet, the bar is just disabled.
		updateSeekBar();
	}

	/**
	 * Saves an expandable playlist unless a save is already running. It then cancels the cache
	 * task, unbinds both services and unregisters the receivers, so no broadcast reaches the
	 * stopped screen. The stored title view and seek bar are dropped and looked up again later.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (playlistExpandable) {
			if (!Audio40886_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}

		if (playlistTask != null) {
			playlistTask.cancel(true);
			playlistTask = null;
		}

		if (serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheServiceBound) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
		}

		if (audioStateReceiver != null) {
			unregisterReceiver(audioStateReceiver);
			audioStateReceiver = null;
		}

		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (this.playlistReceiver != null) {
			unregisterReceiver(this.playlistReceiver);
			this.playlistReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();

		ActivityTracker.onStopped();
	}


	@Override
	protected void onUserLeaveHint() {
		AudioService boundService = audioService;
	}

}

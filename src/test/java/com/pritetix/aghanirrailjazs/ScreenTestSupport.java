/*
 * Base class for the playlist screen tests, where A is the screen and M the IntentService that
 * manages its playlist. Before each test it creates one AudioService and registers its binder, so
 * the screen's bindService receives that instance; bundled file descriptors are given sources of
 * the form "asset@" followed by their offset, so shadow media and metadata entries can be keyed on
 * them. open goes through the launcher list the way a user does, and drive then runs the services
 * the app started: AudioService commands go to the shared instance, while each manager or
 * SetRingtoneService intent runs to completion on a new instance. The other helpers lay out the
 * list, work its context menus and dialogs, and read back started services and broadcasts.
 */
package com.pritetix.aghanirrailjazs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * What the playlist screen tests share: a bound AudioService, the screen opened from the launcher,
 * the services it starts run as Android would, and the row, menu, dialog and prompt steps of a user.
 */
public abstract class ScreenTestSupport<A extends Activity, M extends IntentService> {
    protected final Application app = RuntimeEnvironment.getApplication();
    /** The services drive() ran, in order; a test clears it to watch one step. */
    protected final List<Intent> startedServices = new ArrayList<>();
    /**
     * The one AudioService the screen binds to and drive sends commands to.
     */
    protected AudioService service;
    /**
     * Set by open and used by activity and restartWith, so those need open to have run first.
     */
    protected ActivityController<A> screenController;

    private final Class<A> screenClass;
    private final Class<M> playlistManagerClass;
    private final String playlistId;

    /**
     * playlistId is the id restartWith gives the playlist it hands the service.
     */
    protected ScreenTestSupport(Class<A> screenClass, Class<M> playlistManagerClass, String playlistId) {
        this.screenClass = screenClass;
        this.playlistManagerClass = playlistManagerClass;
        this.playlistId = playlistId;
    }

    /** The host's part: a bundled file is known by its place in the package, and AudioService answers the bind. */
    @Before
    public void bindAudioService() {
        // Turns a file descriptor's data source into "asset@" plus its offset, the same form
        // assetSource builds; if the two differed, the media and tag lookups would miss.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to the AudioService component receives this service's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @After
    public void resetDataSources() {
        // Clears the data-source transform so it does not carry over into the next test.
        DataSource.reset();
    }

    /** The data source of a bundled file. */
    protected String assetSource(String path) throws IOException {
        // Bundled files share the package file, so the start offset tells them apart; a file at
        // offset 1234 becomes "asset@1234". The descriptor is closed when the source has been
        // read.
        try (AssetFileDescriptor fd = app.getAssets().openFd(path)) {
            return "asset@" + fd.getStartOffset();
        }
    }

    /**
     * Registers artist, album and year for one source, which is what a metadata lookup on that
     * file returns.
     */
    protected static void tag(String source, String artist, String album, String year) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
    }

    /** Every bundled track of a folder plays for the given time and carries the given tags. */
    protected void registerBundledTracks(String folder, int durationMs, String artist, String album, String year)
            throws IOException {
        // Only the .ogg files of the folder are registered, each with no preparation delay.
        for (String file : app.getAssets().list(folder)) {
            if (file.endsWith(".ogg")) {
                String source = assetSource(folder + "/" + file);
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
                tag(source, artist, album, year);
            }
        }
    }

    /** The launcher row that opens the screen, found by the screen's class. */
    protected int launcherRow(Activity launcher) {
        // Finds the row whose dashboard_classes entry is this screen's class name; gives -1 when
        // the screen is not listed.
        return Arrays.asList(launcher.getResources().getStringArray(R.array.dashboard_classes))
                .indexOf(screenClass.getName());
    }

    /** The launcher row with the given title. */
    protected static int launcherRowTitled(Activity launcher, int titleRes) {
        // Finds a row by its dashboard_titles text, compared with the resolved string.
        return Arrays.asList(launcher.getResources().getStringArray(R.array.dashboard_titles))
                .indexOf(launcher.getString(titleRes));
    }

    /** Opens the launcher, taps this screen's entry, starts the screen it asks for and runs its services. */
    protected A open() {
        // The launcher is fully set up, and the screen is built from the exact intent the row
        // click started, so it sees the same extras.
        Activity launcher = Robolectric.buildActivity(ActionBarListDashboardActivity.class).setup().get();
        shadowOf((ListView) launcher.findViewById(R.id.list)).performItemClick(launcherRow(launcher));
        screenController = Robolectric.buildActivity(screenClass, shadowOf(launcher).getNextStartedActivity()).setup();
        // Runs the services the screen started while opening.
        drive();
        return screenController.get();
    }

    protected A activity() {
        return screenController.get();
    }

    /** Runs the services the app started, one after another as Android would, until none is left. */
    protected void drive() {
        // Runs queued main-looper work first so pending starts are queued, then repeats: take the
        // next started service, record it, run it and idle again, since running one may start
        // more; the loop ends when the queue is empty. Services of any other class are recorded
        // but not run.
        idle();
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; idle()) {
            startedServices.add(i);
            String name = i.getComponent().getClassName();
            if (name.equals(AudioService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            } else if (name.equals(playlistManagerClass.getName())) {
                // The manager runs synchronously on this thread: create, handle the one intent,
                // then destroy.
                Robolectric.buildIntentService(playlistManagerClass, i).create().handleIntent().destroy();
            } else if (name.equals(SetRingtoneService.class.getName())) {
                Robolectric.buildIntentService(SetRingtoneService.class, i).create().handleIntent().destroy();
            }
        }
    }

    /** The whole actions of the services drive() ran. */
    protected List<String> startedActions() {
        // String.valueOf writes a missing action as "null" instead of failing.
        List<String> actions = new ArrayList<>();
        for (Intent i : startedServices) {
            actions.add(String.valueOf(i.getAction()));
        }
        return actions;
    }

    /** The last parts of the actions of the services drive() ran, or only of the playlist manager's. */
    protected List<String> startedActionNames(boolean playlistManagerOnly) {
        // The greedy pattern removes everything up to the last dot, so
        // "...PlaylistManager.action.LOAD" becomes "LOAD".
        List<String> names = new ArrayList<>();
        for (Intent i : startedServices) {
            if (!playlistManagerOnly || i.getComponent().getClassName().equals(playlistManagerClass.getName())) {
                names.add(String.valueOf(i.getAction()).replaceAll(".*\\.", ""));
            }
        }
        return names;
    }

    /** The actions of the broadcasts sent so far that start with the prefix. */
    protected List<String> broadcastsStartingWith(String prefix) {
        List<String> actions = new ArrayList<>();
        // Reads every broadcast sent since the test began; this list is never cleared here.
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (i.getAction().startsWith(prefix)) {
                actions.add(i.getAction());
            }
        }
        return actions;
    }

    protected static void idle() {
        // Runs every task queued on the main looper, including broadcast deliveries and posted
        // work.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected <T extends View> T view(int id) {
        return activity().findViewById(id);
    }

    protected String text(int id) {
        return text(activity().getWindow().getDecorView(), id);
    }

    protected static String text(View root, int id) {
        // Fails with a ClassCastException when the view under the id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of a dialog's view, or null where the view is hidden. */
    protected static String shownText(Dialog dialog, int id) {
        // Hidden here means any visibility other than VISIBLE, whether INVISIBLE or GONE.
        TextView view = dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    /** The list, laid out so that every row is there. */
    protected RecyclerView list() {
        // Measures and lays the list out at exactly 480 by 2000 pixels so it creates its row
        // views; without this it has no children, and rows below 2000 pixels would still be
        // missing.
        RecyclerView list = view(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    protected List<String> rows() {
        RecyclerView list = list();
        List<String> titles = new ArrayList<>();
        // Titles follow the order of the laid-out children.
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.row_title));
        }
        return titles;
    }

    protected View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that was not laid out, which ends
        // here in a NullPointerException.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** Long-presses a row and returns its context menu. */
    protected android.app.AlertDialog menuOf(int position) {
        row(position).performLongClick();
        // The context menu is a framework AlertDialog, unlike the support-library dialogs that
        // trackInfo and answerPromptWithOk read.
        return (android.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Picks an entry of an open context menu by its title. */
    protected void pick(android.app.AlertDialog menu, int titleRes) {
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the adapter items' text against the resolved title, then clicks the first
            // match and runs the looper so the choice takes effect.
            if (list.getAdapter().getItem(i).toString().equals(activity().getString(titleRes))) {
                shadowOf(menu).clickOnItem(i);
                idle();
                return;
            }
        }
        fail("No menu entry " + activity().getString(titleRes));
    }

    protected void click(int id) {
        // click and clickMenu both end with drive, so services started by the action have run
        // before the test checks them.
        view(id).performClick();
        drive();
    }

    protected void clickMenu(int id) {
        shadowOf(activity()).clickMenuItem(id);
        drive();
    }

    /** The text of the share the screen started. */
    protected String sharedText() {
        // Takes the next started activity from the queue, so a second call looks at a later one.
        Intent send = shadowOf(activity()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected int repeatIcon() {
        // Gives the drawable resource id the repeat indicator currently shows.
        return shadowOf(((ImageView) view(R.id.indicator_repeat)).getDrawable()).getCreatedFromResId();
    }

    /**
     * Picks Track info for a row and waits for the info dialog the lookup opens. Robolectric
     * prepares a managed dialog only when it creates it, where Android prepares it on every show,
     * so the last one is removed first.
     */
    protected Dialog trackInfo(int position) throws InterruptedException {
        activity().removeDialog(2);
        pick(menuOf(position), R.string.audio_context_menu_track_info);
        // Polls every 10 ms for up to 20 s; the lookup can take a while, and checking for a
        // showing support AlertDialog skips the framework context menu that is still the latest
        // dialog at first.
        for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20); System.nanoTime() < end; Thread.sleep(10)) {
            idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog instanceof AlertDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        throw new AssertionError("No track info");
    }

    protected static void closeTrackInfo(Dialog dialog) {
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Stops the screen, hands the service a playlist with this screen's id, and starts the screen again. */
    protected void restartWith(String[] uris, String[] titles, String[] descriptions, String[] types) {
        // Pauses and stops the screen and runs any services that starts, hands over the playlist
        // with this screen's id, then restarts and resumes the screen so it takes up the
        // handed-over list.
        screenController.pause().stop();
        drive();
        service.setPlaylist(new Playlist.PlaylistBuilder(playlistId, "Handed over")
                .addTracks(uris, titles, descriptions, types).build());
        screenController.restart().resume();
        idle();
    }

    /** Answers the prompt on screen with OK and returns its message. */
    protected String answerPromptWithOk() {
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The message is read before the click, since clicking OK dismisses the prompt.
        String message = ((TextView) prompt.findViewById(android.R.id.message)).getText().toString();
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return message;
    }

    protected void allowWriteSettings(int mode) {
        // Sets the WRITE_SETTINGS app-op for this process's uid and the app's package to the given
        // AppOpsManager mode.
        shadowOf(app.getSystemService(AppOpsManager.class))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }
}

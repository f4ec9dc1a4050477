package com.cytabex.appssinhala;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.support.v7.widget.RecyclerView;

import com.cytabex.appssinhala.stubs.PodcastHost;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app as its host runs it: the podcast host stand-in as the feeds' server, the app's services
 * run and bound, MediaPlayer given media info (Robolectric decodes no audio), and screens launched.
 */
final class AppHost implements AutoCloseable {

    /** The length every played track has here. */
    static final int TRACK_MILLIS = 2000;

    final PodcastHost podcastHost;
    final ServiceHost services = new ServiceHost();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    AppHost() throws Exception {
        // A new process: the managers hold no playlist yet.
        Podcast37553_PlaylistManager.setCurrentPlaylist(null);
        Podcast37554_PlaylistManager.setCurrentPlaylist(null);
        podcastHost = new PodcastHost(new File("stubs/www"), 0);
        podcastHost.useAsProxy();
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 50));
        services.serveBinding(AudioCacheService.class, "com.cytabex.appssinhala.AudioCache.action.START");
        services.serveBinding(AudioService.class, "com.cytabex.appssinhala.audio.action.START");
    }

    /** Starts a screen for the intent; close() stops it again. */
    <T extends Activity> T start(Class<T> screenClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screenClass, intent).setup();
        screens.add(controller);
        return controller.get();
    }

    /** Starts the screen from its launcher entry and waits until its list shows the playlist. */
    <T extends Activity> T launch(Class<T> screenClass) {
        final T screen = start(screenClass, null);
        services.waitFor("the playlist", () -> {
            RecyclerView list = screen.findViewById(R.id.recycler);
            return list.getAdapter() != null && list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0;
        });
        return screen;
    }

    /** The row of the list at that position, laid out. */
    static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    static String rowStatus(Activity screen, int position) {
        return ((TextView) row(screen, position).findViewById(R.id.row_status)).getText().toString();
    }

    /** The context menu a long press on the row opens. */
    static ContextMenu contextMenu(Activity screen, int position) throws Exception {
        ContextMenu menu = (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
                .getConstructor(Context.class).newInstance(screen);
        row(screen, position).createContextMenu(menu);
        return menu;
    }

    static List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                titles.add(menu.getItem(i).getTitle().toString());
            }
        }
        return titles;
    }

    static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    @Override
    public void close() {
        // Stopped screens unregister from the local broadcast manager, which outlives a test.
        for (ActivityController<?> controller : screens) {
            controller.pause().stop().destroy();
        }
        services.shutdown();
        podcastHost.close();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }
}

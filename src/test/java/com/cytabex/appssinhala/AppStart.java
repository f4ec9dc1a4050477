package com.cytabex.appssinhala;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app in its host (Robolectric) from its launcher entries, with the podcast
 * host stand-in serving the feeds, and prints what each screen shows.
 * Run with: mvn -B test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (AppHost app = new AppHost()) {
            show(app, app.launch(Podcast37553.class));
            show(app, app.launch(Podcast37554.class));
        }
    }

    static void show(AppHost app, AndromoActivity screen) {
        System.out.println("== " + screen.getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = AppHost.row(screen, i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.row_title)).getText()
                    + "  [" + ((TextView) row.findViewById(R.id.row_status)).getText() + "]");
        }
    }
}

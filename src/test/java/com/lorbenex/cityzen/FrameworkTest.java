/*
 * Robolectric checks of DBFragmentActivity's fragment stack and of the threads DBTask uses.
 * HostActivity builds a root container and a detail container with fixed ids. The first test hides
 * each screen as the next one is added, then calls backStack(null) until it returns false,
 * checking which screen is removed and which is shown again. The second test records each listener
 * callback with whether it ran on the test thread, waits for the task, then runs the main looper
 * so the post step can run before the order is compared.
 */
package com.lorbenex.cityzen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.lorbenex.abtractclass.fragment.DBFragment;
import com.lorbenex.net.task.DBTask;
import com.lorbenex.net.task.IDBTaskListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The fragment stack of DBFragmentActivity and the threads DBTask uses. */
@RunWith(RobolectricTestRunner.class)
public class FrameworkTest {

    /**
     * Ids given to the two containers in HostActivity.onCreate; transactions add fragments by
     * these ids and "id_fragment" names one of them, so the values must stay distinct and match
     * the setId calls.
     */
    static final int ROOT_CONTAINER = 1001;
    static final int DETAIL_CONTAINER = 1002;

    /** A tab-like host: the root screen in one container, details stacked in another. */
    public static class HostActivity extends DBFragmentActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Runs before the layout is built and before the test calls addFragment on this
            // activity.
            createArrayFragment();
            LinearLayout root = new LinearLayout(this);
            LinearLayout rootContainer = new LinearLayout(this);
            rootContainer.setId(ROOT_CONTAINER);
            LinearLayout detailContainer = new LinearLayout(this);
            detailContainer.setId(DETAIL_CONTAINER);
            root.addView(rootContainer);
            root.addView(detailContainer);
            // Both containers are in the content view before any transaction commits, so the
            // FragmentManager can find them by id.
            setContentView(root);
        }
    }

    public static class Screen extends DBFragment {
        @Override
        public View onInflateLayout(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // A bare View is enough, since the test only checks which screens are hidden or
            // removed.
            return new View(getActivity());
        }

        @Override
        public void findView() {
        }
    }

    /**
     * Builds a Screen whose arguments carry a tag under "name_fragment" and a container id under
     * "id_fragment"; the test passes ("", ROOT_CONTAINER) for the first detail and ("detail", -1)
     * for the second.
     */
    private static Screen screen(String nameFragment, int idFragment) {
        Screen f = new Screen();
        Bundle b = new Bundle();
        b.putString("name_fragment", nameFragment);
        b.putInt("id_fragment", idFragment);
        f.setArguments(b);
        return f;
    }

    @Test
    public void backStackPopsAndShowsTheScreenNamedByIdOrTag() {
        // setup() takes the activity through create, start and resume, so the containers exist
        // before the transactions below.
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).setup().get();
        FragmentManager fm = activity.getSupportFragmentManager();
        Fragment home = new Screen();
        fm.beginTransaction().add(ROOT_CONTAINER, home, "home").commit();
        // home goes through no addFragment call, and by the last backStack call nothing is left to
        // pop.
        fm.executePendingTransactions();

        // First detail returns to the root screen by id, the second to the first by tag.
        Screen detail = screen("", ROOT_CONTAINER);
        activity.addFragment(detail);
        fm.beginTransaction().add(DETAIL_CONTAINER, detail, "detail").hide(home).commit();
        fm.executePendingTransactions();
        Screen comment = screen("detail", -1);
        activity.addFragment(comment);
        fm.beginTransaction().add(DETAIL_CONTAINER, comment, "comment").hide(detail).commit();
        fm.executePendingTransactions();

        // The first pop removes "comment" and shows "detail" again, while home stays hidden.
        assertTrue(activity.backStack(null));
        fm.executePendingTransactions();
        assertNull(fm.findFragmentByTag("comment"));
        assertFalse(detail.isHidden());
        assertTrue(home.isHidden());

        assertTrue(activity.backStack(null));
        fm.executePendingTransactions();
        assertNull(fm.findFragmentByTag("detail"));
        assertFalse(home.isHidden());

        // With both details gone, backStack reports false.
        assertFalse(activity.backStack(null));
    }

    @Test
    public void dbTaskRunsOnlyTheBackgroundStepOffTheMainThread() throws Exception {
        final Thread main = Thread.currentThread();
        // Synchronized because onDoInBackground adds to it from another thread.
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
        DBTask task = new DBTask(new IDBTaskListener() {
            @Override
            public void onPreExcute() {
                calls.add("pre main=" + (Thread.currentThread() == main));
            }

            @Override
            public void onDoInBackground() {
                calls.add("background main=" + (Thread.currentThread() == main));
            }

            @Override
            public void onPostExcute() {
                calls.add("post main=" + (Thread.currentThread() == main));
            }
        });
        task.execute();
        // get waits up to 10 s for the background step; the post step is queued on the main
        // looper, which idle() then runs before the assertion.
        task.get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("pre main=true", "background main=false", "post main=true"), calls);
    }
}

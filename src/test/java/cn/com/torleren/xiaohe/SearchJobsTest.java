/*
 * Tests the search flow. Home's search box starts SearchActivity for a result; the tests build it
 * from the requested intent, type or tap in it, and feed its result back to MainActivity, which
 * shows, or reuses, the fragment tagged SearchFragment. Results come in an album tab and a chapter
 * tab, each a RecyclerView, and row lays a list out at a fixed size so its view holders exist
 * before they are read. The last test binds AvAdapter rows directly to check that a reused holder
 * clears stale fields.
 */
package cn.com.torleren.xiaohe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import cn.com.torleren.xiaohe.Adapter.AvAdapter;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The search job: SearchActivity (recommendations, history) and the results page SearchFragment. */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    @Rule public final AppRunner.Windows windows = new AppRunner.Windows();

    @Test
    public void searchScreenShowsRecommendationsAndHistoryAndClearsIt() throws Exception {
        MainActivity main = AppRunner.start();
        // A new user has no search history yet, which is why the history section's parent is
        // expected to be GONE.
        AppRunner.loginNewUser(main);
        AppRunner.click(HomeJobsTest.home(main).findViewById(R.id.searchKeyword));
        SearchActivity search = open(main);
        View recommend = search.findViewById(R.id.searchRecommend), history = search.findViewById(R.id.searchHistory);
        AppRunner.waitFor(() -> !AppRunner.texts(recommend).isEmpty());
        assertEquals(Arrays.asList("小兔子", "唐诗", "王老师", "成语", "李小荷", "幼儿园"), AppRunner.texts(recommend));
        assertEquals(View.GONE, ((View) history.getParent()).getVisibility());
        // searchLoop replaces the recommendations with the next batch.
        AppRunner.click(search.findViewById(R.id.searchLoop));
        AppRunner.waitFor(() -> AppRunner.texts(recommend).equals(Arrays.asList("恐龙", "英语")));

        ((Spinner) search.findViewById(R.id.spinner)).setSelection(1);
        ((EditText) search.findViewById(R.id.searchKeyword)).setText("安徒生");
        // Spinner position 1 searches by person name, and the results header shows that kind
        // followed by the keyword.
        View results = answer(main, search, R.id.doSearch, "SearchFragment");
        assertEquals(Arrays.asList("人名", "安徒生"), AppRunner.texts(results.findViewById(R.id.searchArea)));
        RecyclerView albums = results.findViewById(R.id.albumRecycler);
        AppRunner.waitFor(() -> albums.getAdapter().getItemCount() == 2);
        assertEquals("丑小鸭", AppRunner.texts(row(albums, 0)).get(0));

        // Tapping the results header reopens the search screen, whose history now holds the last
        // keyword.
        AppRunner.click(results.findViewById(R.id.searchArea));
        search = open(main);
        View again = search.findViewById(R.id.searchHistory);
        AppRunner.waitFor(() -> !AppRunner.texts(again).isEmpty());
        assertEquals(Collections.singletonList("安徒生"), AppRunner.texts(again));
        AppRunner.click(search.findViewById(R.id.searchClear));
        // Clearing the history empties it and hides its whole section again.
        AppRunner.waitFor(() -> ((View) again.getParent()).getVisibility() == View.GONE);
        // a recommendation chip searches its own title and kind: the same results page searches again
        View chip = ((android.view.ViewGroup) search.findViewById(R.id.searchRecommend)).getChildAt(1);
        // The second recommendation chip searches its own title by kind "标题". The same view comes
        // back, so MainActivity updates its SearchFragment in place instead of adding a second
        // one.
        assertEquals(results, answer(main, search, chip, "SearchFragment"));
        assertEquals(Arrays.asList("标题", "唐诗"), AppRunner.texts(results.findViewById(R.id.searchArea)));
        // Waits until the reused list's first row shows the new result, so no rows from the
        // previous search are read.
        AppRunner.waitFor(() -> albums.getAdapter().getItemCount() == 2 && AppRunner.texts(row(albums, 0)).contains("唐诗三百首"));
    }

    @Test
    public void resultsShowAlbumsAndChaptersInTwoTabsAndOpenThem() {
        MainActivity main = AppRunner.start();
        AppRunner.click(HomeJobsTest.home(main).findViewById(R.id.searchKeyword));
        SearchActivity search = open(main);
        ((EditText) search.findViewById(R.id.searchKeyword)).setText("丑小鸭");
        View results = answer(main, search, R.id.doSearch, "SearchFragment");
        RecyclerView albums = results.findViewById(R.id.albumRecycler), avs = results.findViewById(R.id.avRecycler);
        AppRunner.waitFor(() -> albums.getAdapter().getItemCount() == 2);
        // searched again, and the chapters tab opened before the albums come: each reply fills its own tab
        AppRunner.click(results.findViewById(R.id.searchArea));
        search = open(main);
        ((EditText) search.findViewById(R.id.searchKeyword)).setText("丑小鸭");
        AppRunner.click(search.findViewById(R.id.doSearch));
        shadowOf(main).receiveResult(search.getIntent(), shadowOf(search).getResultCode(), shadowOf(search).getResultIntent());
        results.findViewById(R.id.initAv).performClick();
        // While the chapter tab is selected, the album list is hidden.
        assertEquals(View.GONE, albums.getVisibility());
        AppRunner.waitFor(() -> avs.getAdapter().getItemCount() == 3 && albums.getAdapter().getItemCount() == 2);
        assertTrue(AppRunner.texts(row(avs, 1)).toString(), AppRunner.texts(row(avs, 1)).contains("下 变成天鹅"));
        AppRunner.click(row(avs, 1));
        // The second chapter row opens the audio player with avId 302, aId 3 and duration "0". An
        // empty from leaves the trailing space.
        assertEquals("302 3 0 ", HomeJobsTest.args(main, "AvAudioFragment"));
        main.onBackPressed();
        // After Back, the fragment is looked up again by its tag, and its album list must again
        // hold the two albums.
        View back = main.getSupportFragmentManager().findFragmentByTag("SearchFragment").getView();
        RecyclerView list = back.findViewById(R.id.albumRecycler);
        AppRunner.waitFor(() -> list.getAdapter().getItemCount() == 2);
        AppRunner.click(row(list, 0));
        // The first album row opens album 3.
        assertEquals("3", HomeJobsTest.id(main, "AlbumDetailFragment"));
    }

    private static SearchActivity open(MainActivity main) {
        // Takes, and removes, the pending start-for-result intent, so each call needs a new tap
        // that starts the screen.
        ShadowActivity.IntentForResult asked = shadowOf(main).getNextStartedActivityForResult();
        return (SearchActivity) Robolectric.buildActivity(SearchActivity.class, asked.intent).setup().get();
    }

    private static View answer(MainActivity main, SearchActivity search, int button, String tag) {
        // Looks up the button by id and delegates to the overload that takes a view.
        return answer(main, search, search.findViewById(button), tag);
    }

    /** Taps v in the search screen and hands its result back to the screen that asked, which shows the results page. */
    private static View answer(MainActivity main, SearchActivity search, View v, String tag) {
        AppRunner.click(v);
        // The search screen finishes as soon as it has a result. Its code and data are then
        // delivered to MainActivity under the original request.
        assertTrue(search.isFinishing());
        ShadowActivity s = shadowOf(search);
        shadowOf(main).receiveResult(search.getIntent(), s.getResultCode(), s.getResultIntent());
        // The results fragment is committed asynchronously, so the test waits for its tag before
        // taking the view.
        AppRunner.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(tag) != null);
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        return f.getView();
    }

    private static View row(RecyclerView list, int i) {
        // RecyclerView creates holders only during layout, so the list is measured and laid out at
        // 320 by 2000 first. A position outside that height has no holder, and itemView would then
        // throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    /** A chapter row's holder, reused for a chapter with no author or album, shows neither. */
    @Test
    public void aReusedChapterRowShowsOnlyItsOwnAuthorAndAlbum() throws Exception {
        // rest holds the fields both rows share, written in org.json's lenient unquoted form. Only
        // author and album differ: A and B in the first row, empty strings in the second.
        String rest = "av_title:t,av_format:'3',av_duration:'1',av_price:'0',play_num:'1',av_thumbnails:x}";
        // Rows 0 and 1 go through one holder, so A and B from the first bind must not survive the
        // second.
        View row = AppRunner.rebound(new AvAdapter(RuntimeEnvironment.getApplication(), new JSONArray(
                "[{av_author:A,al_title:B," + rest + ",{av_author:'',al_title:''," + rest + "]")), 0, 1);
        // An empty author hides its view, while an empty album title clears the text but leaves
        // the view in place.
        assertEquals(View.GONE, row.findViewById(R.id.albumAuthor).getVisibility());
        assertEquals("", ((TextView) row.findViewById(R.id.albumTitle)).getText().toString());
    }
}

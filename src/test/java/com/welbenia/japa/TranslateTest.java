/*
 * Drives the text screen end to end against the API server that Host starts, with a freshly
 * launched app for each test. Each test works the text fragment's views and runs the main looper
 * until the answers arrive. The server's translation is the trimmed query prefixed with "[jp] ",
 * which the helpers wait for.
 */
package com.welbenia.japa;

import static com.welbenia.japa.Host.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.*;
import android.content.*;
import android.media.*;
import android.os.*;
import android.view.*;
import android.widget.*;

import androidx.recyclerview.widget.*;

import com.blankj.utilcode.util.*;
import com.welbenia.japa.act.DailyAct;
import com.welbenia.japa.act.TranslateFragment;
import com.welbenia.japa.act.TranslateRecordFragment;
import com.welbenia.japa.main.MainActivity;
import com.welbenia.japa.main.VoiceFragment2;
import com.welbenia.japa.model.CacheFile;
import com.welbenia.japa.model.CacheFileDao;

import java.time.*;
import java.util.*;
import java.util.function.*;

import org.junit.*;
import org.junit.runner.*;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.*;

@RunWith(RobolectricTestRunner.class)
public class TranslateTest {
    private MainActivity activity;
    private TranslateFragment text;
    private View screen;

    @Before
    public void launch() {
        activity = Host.launch();
        text = Host.fragment(activity, TranslateFragment.class);
        screen = text.requireView();
    }

    private TextView view(int id) {
        return screen.findViewById(id);
    }

    /**
     * Only starts the request; callers that need the answer use translated.
     */
    private void translate(String input) {
        ((EditText) view(R.id.et_input)).setText(input);
        view(R.id.btn_translate).performClick();
    }

    private void translated(String input) {
        translate(input);
        // Waits for the answer to the trimmed input, e.g. " 你好 " ends as "[jp] 你好".
        await(() -> ("[jp] " + input.trim()).contentEquals(view(R.id.tv_to_result).getText()));
    }

    @Test
    public void startShowsTheThreeScreensAndTabsSwitchThem() {
        TranslateRecordFragment history = Host.fragment(activity, TranslateRecordFragment.class);
        assertTrue(text.isVisible());
        assertFalse(history.isVisible());
        activity.findViewById(R.id.tab_history).performClick();
        // The tab click commits its transaction asynchronously, so the looper idles before
        // visibility is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(history.isVisible());
        assertFalse(text.isVisible());
        assertFalse(Host.fragment(activity, VoiceFragment2.class).isVisible());
    }

    @Test
    public void dailyPictureLoadsAndMoreOpensTheDailySentence() {
        await(() -> ((ImageView) screen.findViewById(R.id.iv_daily)).getDrawable() != null);
        screen.findViewById(R.id.iv_more).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DailyAct.class.getName(), intent.getComponent().getClassName());
        DailyAct daily = Robolectric.buildActivity(DailyAct.class, intent).setup().get();
        await(() -> ((ImageView) daily.findViewById(R.id.iv_pic)).getDrawable() != null);
        // Host.launch set the device clock to now, so the yyyy-MM-dd date that DailyAct formats
        // equals LocalDate.now(), and the answer's content and note carry it.
        String date = LocalDate.now().toString();
        assertTrue(((TextView) daily.findViewById(R.id.tv_content)).getText().toString().contains(date));
        assertTrue(((TextView) daily.findViewById(R.id.tv_note)).getText().toString().contains(date));
    }

    @Test
    public void dailyAnswerThatFailsOrComesAfterTheViewIsGoneIsDropped() throws Exception {
        // Detaching the text screen removes its view while its own daily answer may still be on
        // its way. The base URL is then pointed at port 1 of the loopback address before DailyAct
        // starts.
        activity.getSupportFragmentManager().beginTransaction().detach(text).commitNow();
        System.setProperty("rxhttp.baseUrl", "http://127.0.0.1:1");
        Robolectric.buildActivity(DailyAct.class).setup();
        // No assertion follows: the test fails only if delivering these answers throws on the main
        // thread, which Host.launch turns into an AssertionError.
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void translationIsShownStoredAndGetsSpeakers() {
        // The padded input checks trimming: the source line shows 你好, and exactly one record is
        // stored, with the target pronunciation URL as its filePath.
        translated(" 你好 ");
        assertEquals("你好", view(R.id.tv_from_result).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_from_voice).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.iv_to_voice).getVisibility());
        List<CacheFile> stored = new CacheFileDao(activity).queryForAll();
        assertEquals(1, stored.size());
        assertEquals("你好", stored.get(0).getName());
        assertEquals("[jp] 你好", stored.get(0).getResult());
        assertEquals(text.getDistTts(), stored.get(0).getFilePath());
    }

    @Test
    public void emptyInputDisablesAndBlankInputToastsTheApiError() {
        ((EditText) view(R.id.et_input)).setText("x");
        ((EditText) view(R.id.et_input)).setText("");
        // Typing and then clearing fires the input watcher, so an empty field disables the button.
        // Three spaces enable it again and reach the API, whose error code comes back as the
        // toast.
        assertFalse(view(R.id.btn_translate).isEnabled());
        translate("   ");
        assertTrue(view(R.id.btn_translate).isEnabled());
        await(() -> "PARAM_FROM_TO_OR_Q_EMPTY".equals(Host.toast()));
        assertEquals(0, view(R.id.tv_to_result).length());
        assertTrue(new CacheFileDao(activity).queryForAll().isEmpty());
    }

    /**
     * Opens both sheets of one screen whose target starts as 日语, and each sheet leaves out the
     * language chosen on the other side. After 英语 is picked as the source, the swap gives 日语 as
     * source and 英语 as target, and src follows the shown name.
     */
    private void checkLanguages(View root, Supplier<String> src) {
        TextView from = root.findViewById(R.id.tv_src);
        TextView to = root.findViewById(R.id.tv_dist);
        from.performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        await(() -> texts(sheet.getWindow().getDecorView()).contains("英语"));
        assertFalse(texts(sheet.getWindow().getDecorView()).contains("日语"));
        assertTrue(texts(sheet.getWindow().getDecorView()).contains("中文"));
        Host.clickText(sheet.getWindow().getDecorView(), "英语");
        assertEquals("英语", src.get());
        assertEquals("英语", from.getText().toString());
        to.performClick();
        Dialog other = ShadowDialog.getLatestDialog();
        await(() -> texts(other.getWindow().getDecorView()).contains("中文"));
        assertFalse(texts(other.getWindow().getDecorView()).contains("英语"));
        root.findViewById(R.id.switch_lng).performClick();
        assertEquals("日语", from.getText().toString());
        assertEquals("英语", to.getText().toString());
        assertEquals("日语", src.get());
    }

    @Test
    public void sheetsLeaveOutTheOtherSideAndSwapExchangesOnBothScreens() {
        // The same check runs on the voice screen, whose views use the same ids tv_src, tv_dist
        // and switch_lng.
        checkLanguages(screen, text::getSrc);
        VoiceFragment2 voice = Host.fragment(activity, VoiceFragment2.class);
        checkLanguages(voice.requireView(), voice::getSrc);
    }

    @Test
    public void longPressCopiesEitherResult() {
        translated("早上好");
        view(R.id.tv_to_result).performLongClick();
        // A long press copies that line's text and toasts 复制成功！.
        assertEquals("[jp] 早上好", ClipboardUtils.getText().toString());
        assertEquals("复制成功！", Host.toast());
        view(R.id.tv_from_result).performLongClick();
        assertEquals("早上好", ClipboardUtils.getText().toString());
    }

    @Test
    public void speakersPlayThePronunciation() {
        translated("谢谢");
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        for (String url : new String[] {text.getSrcTts(), text.getDistTts()}) {
            // Each pronunciation URL is registered as an 800 ms clip with no preparation delay, so
            // both players can prepare and start at once.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(800, 0));
        }
        screen.findViewById(R.id.iv_to_voice).performClick();
        screen.findViewById(R.id.iv_from_voice).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Players are created in click order: target first, then source.
        assertEquals(2, players.size());
        assertEquals(DataSource.toDataSource(text.getDistTts()), shadowOf(players.get(0)).getDataSource());
        assertEquals(DataSource.toDataSource(text.getSrcTts()), shadowOf(players.get(1)).getDataSource());
        assertTrue(players.get(0).isPlaying() && players.get(1).isPlaying());
        // One second outlasts the 800 ms clips, and END is the released state, so each player is
        // released after its clip completes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void bannersOnBothScreensAndARewardAtTheSixthTranslation() {
        assertEquals(List.of("广告"), texts(screen.findViewById(R.id.ad_contianer)));
        View voice = Host.fragment(activity, VoiceFragment2.class).requireView();
        assertEquals(List.of("广告"), texts(voice.findViewById(R.id.ad_container)));
        for (int i = 1; i <= 5; i++) translated("第" + i + "句");
        // Five translations leave no alert dialog; the sixth opens one.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        translated("第6句");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void historyShowsTheEmptyImageThenListsNewestOnTop() {
        TranslateRecordFragment records = Host.fragment(activity, TranslateRecordFragment.class);
        // Detaching and attaching rebuilds the history view, so the test starts from a fresh view
        // that shows iv_empty while no record is stored.
        activity.getSupportFragmentManager().beginTransaction().detach(records).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(records).commitNow();
        View history = records.requireView();
        RecyclerView list = history.findViewById(R.id.history_list);
        assertEquals(View.VISIBLE, history.findViewById(R.id.iv_empty).getVisibility());
        translated("一");
        translated("二");
        // The history screen, still hidden, has already dropped iv_empty before its tab is opened.
        assertEquals(View.GONE, history.findViewById(R.id.iv_empty).getVisibility());
        activity.findViewById(R.id.tab_history).performClick();
        await(() -> list.getChildCount() == 2);
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        View newest = list.findViewHolderForAdapterPosition(1).itemView;
        // Adapter position 1 holds the later record 二 yet sits higher, so the records stay in
        // insertion order while the list draws the newest on top. subList leaves out the time text
        // that follows.
        assertEquals(List.of("二", "[jp] 二"), texts(newest).subList(0, 2));
        assertTrue(newest.getTop() < first.getTop());
    }
}

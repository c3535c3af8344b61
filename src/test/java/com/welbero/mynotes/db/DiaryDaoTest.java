/*
 * Exercises DiaryDao against a real SQLite database under Robolectric, using TagDao for the tags
 * it links. The default zone is pinned before each test and restored after it, and at() builds
 * times in that same zone, so day-based queries see the expected local days. Covers insert and
 * update with tag links, and soft delete that hides rows from every list but keeps them unsynced
 * for upload. Also covers the date, text and range queries with their orderings, and tag counting,
 * renaming, merging and deleting.
 */
package com.welbero.mynotes.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.sqlite.SQLiteConstraintException;

import com.welbero.mynotes.entity.Diary;
import com.welbero.mynotes.entity.Tag;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class DiaryDaoTest {
    // Fixed zone, times between 09:00 and 15:00 local: the local and the UTC day agree.
    private static final TimeZone ZONE = TimeZone.getTimeZone("Asia/Shanghai");
    private TimeZone savedZone;
    private DiaryDao dao;
    private TagDao tagDao;

    @Before
    public void setUp() {
        savedZone = TimeZone.getDefault();
        // Set before any DAO call so that dates converted during the test use this zone; tearDown
        // restores the previous default for other test classes.
        TimeZone.setDefault(ZONE);
        DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        dao = new DiaryDao(helper);
        tagDao = new TagDao(helper);
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(savedZone);
    }

    private static Date at(int year, int month, int day, int hour) {
        Calendar c = Calendar.getInstance(ZONE);
        // clear() also zeroes seconds and milliseconds, so equal arguments give equal Dates and
        // stored dates can be compared exactly.
        c.clear();
        c.set(year, month - 1, day, hour, 0);
        return c.getTime();
    }

    private static Diary diary(String id, String title, String content, Date created, Tag... tags) {
        Diary d = new Diary();
        d.setCloudID(id);
        d.setTitle(title);
        d.setContent(content);
        d.setCreateDate(created);
        d.setUpdateDate(created);
        d.setTags(Arrays.asList(tags));
        return d;
    }

    private Tag tag(String id, String name) {
        Tag t = new Tag();
        t.setCloudID(id);
        t.setName(name);
        // Tag rows are written straight away, so a diary inserted later can link to them by cloud
        // id.
        t.setLastUsedDate(new Date(0));
        tagDao.insert(t);
        return t;
    }

    private static List<String> ids(List<Diary> diaries) {
        return diaries.stream().map(Diary::getCloudID).collect(Collectors.toList());
    }

    private static Set<String> tagIds(Diary diary) {
        return diary.getTags().stream().map(Tag::getCloudID).collect(Collectors.toSet());
    }

    @Test
    public void insertLinksTagsAndUpdateRelinksThemKeepingCreateDate() {
        Tag work = tag("t1", "work");
        Tag life = tag("t2", "life");
        Diary d = diary("d1", "晨跑", "公园", at(2024, 3, 5, 10), work, life);
        d.setImages(Arrays.asList("/img/a.jpg"));
        d.setLat("30.5");
        dao.insert(d);

        Diary stored = dao.queryByCloudId("d1");
        assertEquals("晨跑", stored.getTitle());
        assertEquals(at(2024, 3, 5, 10), stored.getCreateDate());
        assertEquals(Arrays.asList("/img/a.jpg"), stored.getImages());
        assertEquals("30.5", stored.getLat());
        assertEquals(Set.of("t1", "t2"), tagIds(stored));
        // Linking on insert leaves t1 with a use count of 1.
        assertEquals(1, tagDao.queryByCloudId("t1").getUseCount());
        // A second insert with the same cloud id throws and leaves the first row unchanged.
        assertThrows(SQLiteConstraintException.class, () -> dao.insert(diary("d1", "重复", "", at(2024, 3, 6, 10))));
        assertEquals("晨跑", dao.queryByCloudId("d1").getTitle());

        d.setTitle("夜跑");
        // update ignores a changed create date: the stored one keeps its original value, while the
        // title and tag links follow the new values.
        d.setCreateDate(at(2025, 1, 1, 10));
        d.setTags(Arrays.asList(life));
        dao.update(d);
        stored = dao.queryByCloudId("d1");
        assertEquals("夜跑", stored.getTitle());
        assertEquals(at(2024, 3, 5, 10), stored.getCreateDate());
        assertEquals(Set.of("t2"), tagIds(stored));
        assertEquals(List.of("life"), dao.getDiaryTags("d1"));
        assertTrue(dao.queryByTag("t1").isEmpty());
        assertEquals(List.of("d1"), ids(dao.queryByTagName("life")));

        // A soft-deleted tag drops out of the diary's tags.
        tagDao.delete("t2");
        assertTrue(dao.queryByCloudId("d1").getTags().isEmpty());
    }

    @Test
    public void softDeleteHidesDiaryFromListsButKeepsItForSync() {
        Tag work = tag("t1", "work");
        dao.insert(diary("keep", "keep walk", "", at(2024, 3, 5, 10), work));
        dao.insert(diary("gone", "gone walk", "", at(2024, 3, 5, 11), work));
        // Marking both rows synced first means the unsynced list afterwards holds only what the
        // delete changed.
        dao.markAsSynced("keep");
        dao.markAsSynced("gone");
        assertTrue(dao.getUnsyncedDiaries().isEmpty());

        // delete is soft: the status becomes -1 and the row turns unsynced again, so every listing
        // below skips it while getUnsyncedDiaries still returns it for upload.
        dao.delete("gone");
        List<String> keep = List.of("keep");
        assertEquals(keep, ids(dao.getAllDiaries()));
        assertEquals(keep, ids(dao.queryByDate(at(2024, 3, 5, 12))));
        assertEquals(keep, ids(dao.getDiariesByDate(LocalDate.of(2024, 3, 5))));
        assertEquals(keep, ids(dao.getDiariesByMonthAndDay(3, 5)));
        assertEquals(keep, ids(dao.searchDiaries("walk")));
        assertEquals(keep, ids(dao.getDiariesBetweenDates(at(2024, 1, 1, 0), at(2024, 12, 31, 0))));
        assertEquals(keep, ids(dao.queryByTag("t1")));
        assertEquals(keep, ids(dao.queryByTagName("work")));
        List<Diary> unsynced = dao.getUnsyncedDiaries();
        assertEquals(List.of("gone"), ids(unsynced));
        assertEquals(-1, unsynced.get(0).getStatus());

        // Syncing the deletion clears the unsynced mark but keeps the row at status -1, still
        // hidden from lists.
        dao.markAsSynced("gone");
        assertEquals(-1, dao.queryByCloudId("gone").getStatus());
        assertEquals(keep, ids(dao.getAllDiaries()));

        // deleteByDateAndTitle marks every same-titled diary of that local day, and only those.
        dao.insert(diary("x1", "同名", "", at(2024, 4, 1, 9)));
        dao.insert(diary("x2", "同名", "", at(2024, 4, 1, 15)));
        dao.insert(diary("x3", "同名", "", at(2024, 4, 2, 9)));
        // Any time within the day selects that day: both same-titled diaries from 09:00 and 15:00
        // are marked, and the one on the next day stays.
        dao.deleteByDateAndTitle(at(2024, 4, 1, 12), "同名");
        assertEquals(List.of("keep", "x3"), ids(dao.getAllDiaries()));
    }

    @Test
    public void queriesByDayMonthDayTextRangeAndDates() {
        dao.insert(diary("a", "Morning walk", "sunny", at(2024, 3, 5, 9)));
        dao.insert(diary("b", "晚饭", "noodles", at(2024, 3, 5, 15)));
        dao.insert(diary("c", "去年", "", at(2023, 3, 5, 12)));
        dao.insert(diary("d", "次日", "", at(2024, 3, 6, 12)));
        dao.insert(diary("e", "已删", "", at(2024, 4, 1, 12)));
        dao.delete("e");

        // Same-day results come newest first, so b at 15:00 comes before a at 09:00; e is
        // soft-deleted and excluded.
        assertEquals(List.of("b", "a"), ids(dao.queryByDate(at(2024, 3, 5, 14))));
        assertEquals(List.of("b", "a"), ids(dao.getDiariesByDate(LocalDate.of(2024, 3, 5))));
        // Month and day match across years, still newest first, so last year's c comes after both.
        assertEquals(List.of("b", "a", "c"), ids(dao.getDiariesByMonthAndDay(3, 5)));
        // Search is case-insensitive and matches substrings of the title or content: WALK finds
        // a's title, and noodle finds b's content.
        assertEquals(List.of("a"), ids(dao.searchDiaries("WALK")));
        assertEquals(List.of("b"), ids(dao.searchDiaries("noodle")));
        // The range includes d, created exactly at the end time, and lists newest first.
        assertEquals(List.of("d", "b", "a"), ids(dao.getDiariesBetweenDates(at(2024, 3, 5, 0), at(2024, 3, 6, 12))));
        assertEquals(Set.of(LocalDate.of(2024, 3, 5), LocalDate.of(2024, 3, 6), LocalDate.of(2023, 3, 5)),
                new HashSet<>(dao.getAllDiaryDates()));
        // Two diaries on one day give a single date, so the list holds three distinct days.
        assertEquals(3, dao.getAllDiaryDates().size());

        // Without show_time_desc, getAllDiaries sorts oldest first; setting it to true reverses
        // the order on the next call.
        assertEquals(List.of("c", "a", "b", "d"), ids(dao.getAllDiaries()));
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE)
                .edit().putBoolean("show_time_desc", true).commit();
        assertEquals(List.of("d", "b", "a", "c"), ids(dao.getAllDiaries()));
    }

    private List<String> tagCounts() {
        return dao.getAllTagsWithCount().stream().map(t -> t.getName() + "=" + t.getCount())
                .collect(Collectors.toList());
    }

    @Test
    public void tagCountsRenameMergeAndDelete() {
        tag("t1", "work");
        tag("t2", "life");
        for (String id : List.of("a", "b", "c")) {
            dao.insert(diary(id, id, "", at(2024, 3, 5, 10)));
            dao.addTagToDiary(id, "work", "t1");
        }
        // c is tagged work twice, yet the count stays 3, so a repeated link does not raise the
        // count.
        dao.addTagToDiary("c", "work", "t1");
        dao.addTagToDiary("a", "life", "t2");
        assertEquals(List.of("work=3", "life=1"), tagCounts());

        // Renaming needs both DAOs: TagDao renames the tag row, DiaryDao renames the diary links,
        // and the count moves to the new name.
        tagDao.updateName("life", "home");
        dao.renameTag("life", "home");
        assertEquals(List.of("work=3", "home=1"), tagCounts());

        // Merging also goes through both DAOs; a's two links collapse to work, which stays at 3
        // because a already had it.
        tagDao.mergeTags("home", "work");
        dao.mergeTags("home", "work");
        assertEquals(List.of("work=3"), tagCounts());
        assertEquals(List.of("work"), dao.getDiaryTags("a"));

        // deleteTag hides the tag from TagDao's lookup and removes it from the counts, but all
        // three diaries remain.
        dao.deleteTag("work");
        assertNull(tagDao.queryByCloudId("t1"));
        assertTrue(tagCounts().isEmpty());
        assertEquals(3, dao.getAllDiaries().size());
    }
}

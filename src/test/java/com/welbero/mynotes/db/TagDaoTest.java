/*
 * Checks the tag table's access object against a Robolectric-backed database. Each test builds a
 * fresh DatabaseHelper and TagDao, seeds rows through insert, and then reads results back through
 * the same dao. Those reads cover search order, use counting, rename, merge and soft delete.
 * getUnsyncedTags serves as the visible sync queue, and its ids are sorted so that only membership
 * is compared.
 */
package com.welbero.mynotes.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.welbero.mynotes.entity.Tag;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class TagDaoTest {
    private DatabaseHelper helper;
    private TagDao dao;

    @Before
    public void setUp() {
        helper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        dao = new TagDao(helper);
    }

    /**
     * Derives lastUsedDate from useCount as 1000 ms per use, so a count of 5 gives Date(5000) and
     * a count of 0 gives the epoch, and recency follows the same order as use count.
     */
    private void insert(String id, String name, int useCount, boolean synced) {
        Tag t = new Tag();
        t.setCloudID(id);
        t.setName(name);
        t.setUseCount(useCount);
        t.setLastUsedDate(new Date(1000L * useCount));
        t.setSynced(synced);
        dao.insert(t);
    }

    /**
     * Keeps the dao's order, so assertions on names also check the sort order.
     */
    private static List<String> names(List<Tag> tags) {
        return tags.stream().map(Tag::getName).collect(Collectors.toList());
    }

    private static List<String> ids(List<Tag> tags) {
        return tags.stream().map(Tag::getCloudID).sorted().collect(Collectors.toList());
    }

    @Test
    public void searchOrdersByUseAndUseCountsTrackUsage() {
        insert("t1", "旅行", 0, true);
        insert("t2", "旅游", 5, true);
        insert("t3", "工作", 2, true);
        // Only the two names containing the search text match, and the one with 5 uses comes
        // before the one with 0.
        assertEquals(List.of("旅游", "旅行"), names(dao.searchTags("旅")));
        // All three tags come back, ordered by use count descending: 5, 2, then 0.
        assertEquals(List.of("旅游", "工作", "旅行"), names(dao.queryAll()));
        assertEquals(List.of("旅游", "工作"), names(dao.queryMostUsed(2)));

        // Two calls raise t1 from 0 to 2 uses. They also move its last-used date past the 5000 ms
        // that insert gave t2, so t1 heads the recent list.
        dao.updateUseCount("t1");
        dao.updateUseCount("t1");
        assertEquals(2, dao.queryByName("旅行").getUseCount());
        assertEquals(List.of("旅行"), names(dao.queryRecentUsed(1)));

        // A rename waits for sync.
        dao.updateName("工作", "上班");
        // Every tag was inserted as synced, so the renamed t3 is the only one queued.
        assertEquals(List.of("t3"), ids(dao.getUnsyncedTags()));

        // Merging soft-deletes the source and adds its link count to the target; both wait for sync.
        DiaryDao diaryDao = new DiaryDao(helper);
        // Two diary links to t1 give the merge a link count of 2 to carry over.
        diaryDao.addTagToDiary("d1", "旅行", "t1");
        diaryDao.addTagToDiary("d2", "旅行", "t1");
        dao.mergeTags("旅行", "旅游");
        assertNull(dao.queryByName("旅行"));
        assertEquals(-1, dao.queryByCloudId("t1").getStatus());
        // The target's 5 uses plus the source's 2 links gives 7.
        assertEquals(7, dao.queryByName("旅游").getUseCount());
        assertEquals(List.of("t1", "t2", "t3"), ids(dao.getUnsyncedTags()));
    }

    @Test
    public void softDeleteHidesTagAndQueuesItForSync() {
        insert("t1", "旅行", 0, true);
        insert("t2", "工作", 0, false);
        // Only t2 was inserted unsynced.
        assertEquals(List.of("t2"), ids(dao.getUnsyncedTags()));

        dao.delete("t1");
        assertNull(dao.queryByName("旅行"));
        assertEquals(List.of("工作"), names(dao.queryAll()));
        // The soft-deleted row is left out of the total, leaving 1.
        assertEquals(1, dao.getTotalTagCount());
        // Unlike queryByName, lookup by cloud id still returns a deleted row.
        Tag deleted = dao.queryByCloudId("t1");
        assertEquals(-1, deleted.getStatus());
        assertFalse(deleted.isSynced());
        assertEquals(List.of("t1", "t2"), ids(dao.getUnsyncedTags()));

        // Marking as synced only drops the row from the queue. Its status stays -1.
        dao.markAsSynced("t1");
        assertEquals(List.of("t2"), ids(dao.getUnsyncedTags()));
        assertEquals(-1, dao.queryByCloudId("t1").getStatus());
    }
}

/*
 * Robolectric tests of DBManager. A group's search text is the newline-joined content of its text
 * memos, kept in step by updates and removals. Group searches match keywords without regard to
 * case, leave hidden groups out when the last argument is true, and read results a page at a time.
 * The AppHost helpers group and memo create the rows, and searchText and ids reduce the results to
 * what is compared.
 */
package com.alverio.memotalk;

import static com.alverio.memotalk.AppHost.group;
import static com.alverio.memotalk.AppHost.memo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.alverio.memotalk.common.DBManager;
import com.alverio.memotalk.model.MemoEntity;
import com.alverio.memotalk.model.MemoGroupEntity;
import com.alverio.memotalk.model.MemoMessageEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The rules the talk and the search list rest on: the merged search text and the group filters. */
@RunWith(RobolectricTestRunner.class)
public class DBManagerTest {

    private final DBManager db = AppHost.db();

    @Test
    public void groupSearchTextFollowsItsTextMemos() {
        MemoGroupEntity g = group(db, "first");
        // A type 1 memo with a file but no content adds nothing to the search text.
        MemoEntity photo = memo(db, g, 1, null, "photo", "p.jpg");
        assertEquals("first", searchText(g));
        MemoEntity second = memo(db, g, 0, "second", null, null);
        assertEquals("first\nsecond", searchText(g));

        // Index 0 is the group's first text memo, the one created with the group, even though the
        // photo memo was added before "second".
        MemoEntity first = db.selectMemoDataList(g.getMemoGroupId()).get(0);
        first.setContent("FIRST");
        db.updateMemoTable(g, first);
        assertEquals("FIRST\nsecond", searchText(g));
        db.removeMemoData(second.getMemoId(), true);
        assertEquals("FIRST", searchText(g));
        // Removing the last text memo keeps the old text "FIRST". The group still exists because
        // the photo memo remains.
        db.removeMemoData(first.getMemoId(), true);
        assertEquals("FIRST", searchText(g));

        MemoMessageEntity talk = new MemoMessageEntity();
        talk.setUser(MemoMessageEntity.userEnum.You);
        talk.setMemoId(photo.getMemoId());
        db.insertMemoTalkTable(talk);
        // Removing the photo, the group's last memo, with false removes the group itself and also
        // the talk row that points at the memo.
        db.removeMemoData(photo.getMemoId(), false);
        assertNull(db.selectMemoGroupData(g.getMemoGroupId()));
        assertEquals(0, db.selectMemoTalkDataList().size());
    }

    @Test
    public void secretModeLeavesHiddenGroupsOutAndKeywordsIgnoreCase() {
        int pie = group(db, "Apple pie").getMemoGroupId();
        int juice = group(db, "apple JUICE").getMemoGroupId();
        int bread = group(db, "bread").getMemoGroupId();
        db.updateMemoGroupHide(juice, "Y");

        // "aPPLE" matches both apple groups regardless of case. With true the hidden juice group
        // drops out, so the count is 1 against 2; an empty keyword matches every group, giving 2
        // against 3.
        assertEquals(1, db.selectMemGroupLikeCount("aPPLE", true));
        assertEquals(2, db.selectMemGroupLikeCount("aPPLE", false));
        assertEquals(2, db.selectMemGroupLikeCount("", true));
        assertEquals(3, db.selectMemGroupLikeCount("", false));
        // A page size of 0 returns every match, and in these cases the matches come in creation
        // order.
        assertEquals(List.of(pie), ids(db.selectMemGroupLikeDataList("aPPLE", 0, 0, 2, true)));
        assertEquals(List.of(pie, juice), ids(db.selectMemGroupLikeDataList("aPPLE", 0, 0, 2, false)));
        assertEquals(List.of(pie, bread), ids(db.selectMemGroupLikeDataList("", 0, 0, 2, true)));
        assertEquals(List.of(juice), ids(db.selectMemGroupLikeDataList("Juice", 0, 0, 2, false)));
    }

    @Test
    public void aPageSizeReadsOnePageCountedFromZero() {
        int pie = group(db, "Apple pie").getMemoGroupId();
        int juice = group(db, "apple JUICE").getMemoGroupId();
        int bread = group(db, "bread").getMemoGroupId();

        // Pages are counted from 0. With size 2, page 0 holds the first two of the three groups
        // and page 1 holds the third. With size 1 over the two apple matches, page 1 is juice.
        assertEquals(List.of(pie, juice), ids(db.selectMemGroupLikeDataList("", 0, 2, 2, false)));
        assertEquals(List.of(bread), ids(db.selectMemGroupLikeDataList("", 1, 2, 2, false)));
        assertEquals(List.of(juice), ids(db.selectMemGroupLikeDataList("apple", 1, 1, 2, false)));
    }

    private String searchText(MemoGroupEntity g) {
        return db.selectMemoGroupData(g.getMemoGroupId()).getSearchContent();
    }

    private static List<Integer> ids(List<MemoGroupEntity> groups) {
        List<Integer> ids = new ArrayList<>();
        for (MemoGroupEntity g : groups) ids.add(g.getMemoGroupId());
        return ids;
    }
}

/*
 * Checks DatabaseHelper's collection and nugget operations as the app uses them, on rows built by
 * two small factories. The collection factory derives every content field from the id; the nugget
 * factory sets the flags and text that each test needs. Each test writes through the helper and
 * reads back through it, so both the write and the read are exercised. The ids helper reduces
 * results to id lists, so order and membership can be checked in one assertion.
 */
package com.ralsalin.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ralsalin.webservice.model.AuthorDAO;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.NuggetDAO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The local database through DatabaseHelper, as the screens and services call it (provider NuggetProvider). */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    /**
     * The singleton that the app code itself uses, so the test reads and writes the same store.
     */
    private final DatabaseHelper db = DatabaseHelper.getInstance();

    /**
     * Content fields come from the id, so a value read back shows which row it came from; the user
     * status always starts at 1.
     */
    private static CollectionDAO collection(int id, int sequence, String authorsJson, boolean recommended, boolean featured) {
        CollectionDAO c = new CollectionDAO();
        c.setId(id);
        c.setSequenceNumber(sequence);
        c.setTitle("Title " + id);
        c.setDescription("About " + id);
        // Authors are parsed with Gson from a JSON array of objects, and "[]" gives an empty
        // array.
        c.setAuthors(new Gson().fromJson(authorsJson, AuthorDAO[].class));
        c.setImageUrl("http://127.0.0.1/images/" + id + ".png");
        // The date is a fixed base plus the id; for id 5 that is 1420000000005, as the first test
        // asserts.
        c.setModifiedDate(1420000000000L + id);
        c.setAnonymousNuggetsCount(3);
        c.setSecretNuggetsCount(1);
        c.setUserCollectionStatus(1);
        c.setRecommended(recommended);
        c.setFeatured(featured);
        return c;
    }

    private static NuggetDAO nugget(int id, int collectionId, boolean fav, boolean dirty, String text) {
        NuggetDAO n = new NuggetDAO();
        n.setId(id);
        n.setCollectionID(collectionId);
        n.setFav(fav);
        n.setDirty(dirty);
        n.setShortText("Nugget " + id);
        n.setText(text);
        n.setVisibility(2);
        return n;
    }

    /**
     * Maps NuggetDAO and CollectionDAO lists to their ids; anything that is not a NuggetDAO is
     * cast to CollectionDAO.
     */
    private static List<Integer> ids(List<?> daos) {
        List<Integer> ids = new ArrayList<Integer>();
        for (Object o : daos) {
            ids.add(o instanceof NuggetDAO ? ((NuggetDAO) o).getId() : ((CollectionDAO) o).getId());
        }
        return ids;
    }

    @Test
    public void collectionsStoredInSequenceOrderAndUpdateKeepsContent() {
        assertTrue(db.insertCollections(Arrays.asList(
                collection(5, 2, "[{\"name\":\"Ann Lee\"},{\"name\":\"Bo Ray\"}]", true, false),
                collection(7, 9, "[{\"name\":\"Cy Dunn\"}]", false, true),
                collection(6, 4, "[]", false, false))));

        List<CollectionDAO> all = db.getAllCollections();
        // Sequence numbers 9, 4 and 2 come back as ids 7, 6 and 5, so getAllCollections sorts by
        // sequence number from highest to lowest.
        assertEquals(Arrays.asList(7, 6, 5), ids(all));
        // Index 2 holds id 5, the collection with sequence number 2.
        CollectionDAO five = all.get(2);
        assertEquals("Title 5", five.getTitle());
        assertEquals("About 5", five.getDescription());
        assertEquals(2, five.getAuthors().length);
        assertEquals("Bo Ray", five.getAuthors()[1].getName());
        assertEquals("Cy Dunn", all.get(0).getAuthors()[0].getName());
        assertTrue(five.getRecommended());
        assertFalse(five.getFeatured());
        assertTrue(all.get(0).getFeatured());
        assertFalse(all.get(0).getRecommended());
        assertEquals(1420000000005L, five.getModifiedDate());
        assertEquals(3, five.getAnonymousNuggetsCount());
        assertEquals(1, five.getSecretNuggetsCount());
        // A new collection starts unfavourited, needing an update, at no current nugget.
        assertFalse(five.isFav());
        assertTrue(five.isNeedUpdate());
        assertEquals(0, five.getCurrentNuggetID());

        // updateCollection writes only the user state; the content fields stay as stored.
        CollectionDAO change = collection(5, 30, "[]", false, true);
        change.setTitle("Changed");
        change.setFav(true);
        change.setNeedUpdate(false);
        change.setCurrentNuggetID(12);
        change.setUserCollectionStatus(3);
        db.updateCollection(change);

        CollectionDAO updated = db.getCollectionById(5);
        assertEquals("Title 5", updated.getTitle());
        assertEquals(2, updated.getAuthors().length);
        assertEquals(2, updated.getSequenceNumber());
        assertTrue(updated.getRecommended());
        assertTrue(updated.isFav());
        assertFalse(updated.isNeedUpdate());
        assertEquals(12, updated.getCurrentNuggetID());
        assertEquals(3, updated.getUserCollectionStatus());
        // An unknown id gives null, not an empty object.
        assertNull(db.getCollectionById(99));
    }

    @Test
    public void nuggetsInsertedThenUpdatedDirtyClearedAndPositionCounted() {
        db.updateOrInsertNugget(nugget(10, 5, true, true, "first text"));
        NuggetDAO again = nugget(10, 5, false, true, "second text");
        CollectionDAO linked = new CollectionDAO();
        linked.setId(6);
        // The linked collection 6 wins over the collection id 5 set by the factory, as the
        // collection id check below shows.
        again.setNuggetCollection(linked);
        db.updateOrInsertNugget(again);
        db.updateOrInsertNugget(nugget(11, 6, true, true, "other"));
        // Nugget 12 is stored clean, so it must not appear among the dirty nuggets.
        db.updateOrInsertNugget(nugget(12, 6, true, false, "clean"));

        // The second call on id 10 updated the row: one row, the new values, the linked collection's id.
        List<NuggetDAO> dirty = db.getDirtyNuggets();
        // The dirty list holds nuggets 10 and 11 in that order, and id 10 appears only once after
        // two writes.
        assertEquals(Arrays.asList(10, 11), ids(dirty));
        assertEquals("second text", dirty.get(0).getText());
        assertEquals("Nugget 10", dirty.get(0).getShortText());
        assertFalse(dirty.get(0).isFav());
        assertEquals(6, dirty.get(0).getCollectionID());
        assertTrue(dirty.get(1).isFav());

        // updateDirty returns true and clears the flag on the given nuggets, so a second query
        // finds none.
        assertTrue(db.updateDirty(dirty));
        assertTrue(db.getDirtyNuggets().isEmpty());

        // Collection 6 now holds nuggets 10, 11, 12: index i maps to 20 * i / 3.
        assertEquals(0, db.getCurrentNuggetPositionForCollection(6, 10));
        // Nugget 12 is at index 2, so 20 * 2 / 3 is 40 / 3, which integer division takes to 13.
        assertEquals(13, db.getCurrentNuggetPositionForCollection(6, 12));
        assertEquals(-1, db.getCurrentNuggetPositionForCollection(6, 99));
        // Nugget 10 was moved to collection 6, so looking for it in collection 5 gives -1.
        assertEquals(-1, db.getCurrentNuggetPositionForCollection(5, 10));
    }

    @Test
    public void deleteCollectionAndClearDatabase() {
        db.insertCollections(Arrays.asList(collection(1, 1, "[]", false, false), collection(2, 2, "[]", false, false)));
        db.updateOrInsertNugget(nugget(3, 1, true, true, "text"));

        // Deleting collection 2 leaves collection 1 in place.
        db.deleteCollection(2);
        assertEquals(Arrays.asList(1), ids(db.getAllCollections()));

        db.clearDatabase();
        assertTrue(db.getAllCollections().isEmpty());
        assertTrue(db.getDirtyNuggets().isEmpty());
        // After clearDatabase, the nugget stored before can no longer be found in its collection.
        assertEquals(-1, db.getCurrentNuggetPositionForCollection(1, 3));
    }
}

/*
 * Acts as a shared gateway between the app's content provider and the CollectionDAO and NuggetDAO
 * model objects. Writes are built as ContentProviderOperation batches against NuggetContract URIs
 * and applied through the ContentResolver of Constants.getContext(). Reads query the provider with
 * the QueryCollections or QueryNuggets projection and turn the cursor into model lists through
 * parseCursorForCollections and parseCursorForNuggets. Boolean fields are stored as 1 or 0, and
 * collection authors are stored as a Gson JSON string. Constants.getContext() must return a usable
 * Context before any method here is called, and most bulk writes report a failed batch by
 * returning false.
 */
package com.ralsalin.persistence;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentResolver;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.net.Uri;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.ralsalin.persistence.NuggetContract;
import com.ralsalin.persistence.NuggetContract.Collection;
import com.ralsalin.persistence.NuggetContract.Nugget;
import com.ralsalin.persistence.query.QueryCollections;
import com.ralsalin.persistence.query.QueryNuggets;
import com.ralsalin.utils.Constants;
import com.ralsalin.utils.DataUtils;
import com.ralsalin.webservice.model.AuthorDAO;
import com.ralsalin.webservice.model.CollectionDAO;
import com.ralsalin.webservice.model.NuggetDAO;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper {

	private static final String TAG = "DatabaseHelper";
	
	/**
	 * Holds the single instance handed out by getInstance; the class has no other instance state,
	 * so the object only groups the methods.
	 */
	private static DatabaseHelper INSTANCE;

	private DatabaseHelper(){
		
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on later calls.
	 */
	public static DatabaseHelper getInstance(){
		if(INSTANCE == null)
			INSTANCE = new DatabaseHelper();
		
		return INSTANCE;
	}
	
	/**
	 * A null selection deletes every row, so this empties the nugget table first and then the
	 * collection table.
	 */
	public void clearDatabase(){
		ContentResolver contentResolver = Constants.getContext().getContentResolver();
		contentResolver.delete(NuggetContract.Nugget.CONTENT_URI, null, null);
		contentResolver.delete(NuggetContract.Collection.CONTENT_URI, null, null);
	}
	
	/**
	 * Shared by the single-row update paths; it wraps the list in one applyBatch call on the
	 * resolver taken from Constants.getContext().
	 */
	private void applyBatch(ArrayList<ContentProviderOperation> batch){
		ContentResolver contentResolver = Constants.getContext().getContentResolver();
		
		try {
			// All operations in the batch must target the "com.ralsalin" authority. Failures are
			// only logged, so updateCollection, updateNugget and the update branch of
			// updateOrInsertNugget give callers no sign that nothing was written.
			contentResolver.applyBatch(NuggetContract.CONTENT_AUTHORITY, batch);
		} catch (RemoteException e) {
			Log.d(TAG,"Exception",e);
		} catch (OperationApplicationException e) {
			Log.d(TAG,"Exception",e);
		}			
	}
	
	/**
	 * Writes only the per-user state columns to the row found by buildCollectionUri(id). Title,
	 * links and counts are left untouched. A null argument does nothing, and flags go in as 1 or 0
	 * to match the == 1 checks in parseCursorForCollections.
	 */
	public void updateCollection(CollectionDAO collection){
		if(collection != null){
			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			Builder collectionBuilder = ContentProviderOperation.newUpdate(Collection.buildCollectionUri(collection.getId()));
			collectionBuilder.withValue("isFav", collection.isFav() ? 1 : 0);
			collectionBuilder.withValue("needUpdate", collection.isNeedUpdate() ? 1 : 0);
			collectionBuilder.withValue("currentNuggetId", collection.getCurrentNuggetID());
			collectionBuilder.withValue("modifiedDate", collection.getModifiedDate());
			collectionBuilder.withValue("isSharedForSecret", collection.isSharedForSecret() ? 1 : 0);
			collectionBuilder.withValue("userCollectionStatus", collection.getUserCollectionStatus());
			batch.add(collectionBuilder.build());
			
			applyBatch(batch);
		}
	}
	
	/**
	 * Adds one insert per DAO and applies them all in a single batch. The user state is reset
	 * rather than copied: isFav 0, needUpdate 1, isSharedForSecret 0 and currentNuggetId 0.
	 * Returns false only if applyBatch throws; an empty list sends an empty batch and returns
	 * true.
	 */
	public boolean insertCollections(List<CollectionDAO> collections){
		
		boolean result = true;
		
		ContentResolver contentResolver = Constants.getContext().getContentResolver();
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();				
		
		for (CollectionDAO c : collections) {
			Builder collectionBuilder = ContentProviderOperation.newInsert(Collection.CONTENT_URI);
			collectionBuilder.withValue("id", c.getId());
			collectionBuilder.withValue("title", c.getTitle());
			collectionBuilder.withValue("description", c.getDescription());
			// The authors array is stored as JSON text; parseCursorForCollections reads it back
			// with Gson as an AuthorDAO array, so both sides must stay in the same format.
			Gson gson = new Gson();
			collectionBuilder.withValue("authors", gson.toJson(c.getAuthors()));
			collectionBuilder.withValue("releaseYear", c.getReleaseYear());
			collectionBuilder.withValue("isbn", c.getIsbn());
			collectionBuilder.withValue("imageUrl", c.getImageUrl());
			collectionBuilder.withValue("amazonLink", c.getAmazonLink());
			collectionBuilder.withValue("audibleLink", c.getAudibleLink());
			collectionBuilder.withValue("modifiedDate", c.getModifiedDate());
			collectionBuilder.withValue("bookURL", c.getBookURL());
			collectionBuilder.withValue("shareSecretCode", c.getShareSecretCode());
			collectionBuilder.withValue("isFav", 0); 
			collectionBuilder.withValue("needUpdate", 1); 
			collectionBuilder.withValue("isSharedForSecret", 0); 
			collectionBuilder.withValue("currentNuggetId", 0); 			
			collectionBuilder.withValue("anonymousNuggetsCount", c.getAnonymousNuggetsCount()); 
			collectionBuilder.withValue("registeredNuggetsCount", c.getRegisteredNuggetsCount()); 
			collectionBuilder.withValue("secretNuggetsCount", c.getSecretNuggetsCount());
			collectionBuilder.withValue("userCollectionStatus", c.getUserCollectionStatus());
			collectionBuilder.withValue("sequenceNumber", c.getSequenceNumber());
			collectionBuilder.withValue("recommended", c.getRecommended());
			collectionBuilder.withValue("featured", c.getFeatured());
			// Marks this operation as a point where the provider may yield during a long batch, so
			// other database users are not blocked until every collection is written.
			collectionBuilder.withYieldAllowed(true);
			batch.add(collectionBuilder.build());			
		}
		
		try {
			contentResolver.applyBatch(NuggetContract.CONTENT_AUTHORITY, batch);
		} catch (RemoteException e) {
			DataUtils.log(TAG, "Exception insert collections "+e.getMessage());
			result = false;
		} catch (OperationApplicationException e) {
			// The trailing boolean in the message is true only when contentResolver is null.
			DataUtils.log(TAG, "Exception insert collections "+e.getMessage()+" "+(contentResolver != null ? false:true));
			result = false;
		}			
		
		return result;
	}
	
	/**
	 * Updates each collection by id in one batch, overwriting server fields together with
	 * needUpdate, currentNuggetId and isSharedForSecret from the DAO. isFav is not written, so a
	 * stored favourite flag survives this update. Returns false if the batch throws.
	 */
	public boolean updateCollections(List<CollectionDAO> collections){
		
		boolean result = true;
		
		ContentResolver contentResolver = Constants.getContext().getContentResolver();
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();				
		
		for (CollectionDAO c : collections) {
			Builder collectionBuilder = ContentProviderOperation.newUpdate(Collection.buildCollectionUri(c.getId()));
			collectionBuilder.withValue("title", c.getTitle());
			collectionBuilder.withValue("description", c.getDescription());
			Gson gson = new Gson();
			collectionBuilder.withValue("authors", gson.toJson(c.getAuthors()));
			collectionBuilder.withValue("releaseYear", c.getReleaseYear());
			collectionBuilder.withValue("isbn", c.getIsbn());
			collectionBuilder.withValue("imageUrl", c.getImageUrl());
			collectionBuilder.withValue("amazonLink", c.getAmazonLink());
			collectionBuilder.withValue("audibleLink", c.getAudibleLink());
			collectionBuilder.withValue("modifiedDate", c.getModifiedDate());
			collectionBuilder.withValue("bookURL", c.getBookURL());
			collectionBuilder.withValue("shareSecretCode", c.getShareSecretCode());
			collectionBuilder.withValue("needUpdate", c.isNeedUpdate() ? 1 : 0); 
			collectionBuilder.withValue("currentNuggetId", c.getCurrentNuggetID());
			collectionBuilder.withValue("modifiedDate", c.getModifiedDate());
			collectionBuilder.withValue("isSharedForSecret", c.isSharedForSecret() ? 1 : 0); 
			collectionBuilder.withValue("anonymousNuggetsCount", c.getAnonymousNuggetsCount()); 
			collectionBuilder.withValue("registeredNuggetsCount", c.getRegisteredNuggetsCount()); 
			collectionBuilder.withValue("secretNuggetsCount", c.getSecretNuggetsCount());
			collectionBuilder.withValue("userCollectionStatus", c.getUserCollectionStatus());
			collectionBuilder.withValue("sequenceNumber", c.getSequenceNumber());
			collectionBuilder.withValue("recommended", c.getRecommended());
			collectionBuilder.withValue("featured", c.getFeatured());
			batch.add(collectionBuilder.build());			
		}
		
		try {
			contentResolver.applyBatch(NuggetContract.CONTENT_AUTHORITY, batch);
		} catch (RemoteException e) {
			DataUtils.log(TAG, "Exception update collections "+e.getMessage());
			result = false;
		} catch (OperationApplicationException e) {
			DataUtils.log(TAG, "Exception insert collections "+e.getMessage()+" "+(contentResolver != null ? false:true));
			result = false;
		}			
		
		return result;
	}
	
	/**
	 * Same insert as insertCollections, but every row is marked isFav 1. currentNuggetId is not
	 * supplied, so the provider decides its value, and no yield points are set.
	 */
	public boolean insertMigratedCollections(List<CollectionDAO> collections){
		
		boolean result = true;
		
		ContentResolver contentResolver = Constants.getContext().getContentResolver();
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();				
		
		for (CollectionDAO c : collections) {
			Builder collectionBuilder = ContentProviderOperation.newInsert(Collection.CONTENT_URI);
			collectionBuilder.withValue("id", c.getId());
			collectionBuilder.withValue("title", c.getTitle());
			collectionBuilder.withValue("description", c.getDescription());
			Gson gson = new Gson();
			collectionBuilder.withValue("authors", gson.toJson(c.getAuthors()));
			collectionBuilder.withValue("releaseYear", c.getReleaseYear());
			collectionBuilder.withValue("isbn", c.getIsbn());
			collectionBuilder.withValue("imageUrl", c.getImageUrl());
			collectionBuilder.withValue("amazonLink", c.getAmazonLink());
			collectionBuilder.withValue("audibleLink", c.getAudibleLink());
			collectionBuilder.withValue("modifiedDate", c.getModifiedDate());
			collectionBuilder.withValue("bookURL", c.getBookURL());
			collectionBuilder.withValue("shareSecretCode", c.getShareSecretCode());
			collectionBuilder.withValue("isFav", 1); 
			collectionBuilder.withValue("needUpdate", 1); 
			collectionBuilder.withValue("isSharedForSecret", 0); 
			collectionBuilder.withValue("anonymousNuggetsCount", c.getAnonymousNuggetsCount()); 
			collectionBuilder.withValue("registeredNuggetsCount", c.getRegisteredNuggetsCount()); 
			collectionBuilder.withValue("secretNuggetsCount", c.getSecretNuggetsCount()); 
			collectionBuilder.withValue("userCollectionStatus", c.getUserCollectionStatus());
			collectionBuilder.withValue("sequenceNumber", c.getSequenceNumber());			
			collectionBuilder.withValue("recommended", c.getRecommended());
			collectionBuilder.withValue("featured", c.getFeatured());
			batch.add(collectionBuilder.build());			
		}
		
		try {
			contentResolver.applyBatch(NuggetContract.CONTENT_AUTHORITY, batch);
		} catch (RemoteException e) {
			DataUtils.log(TAG, "Exception insert collections "+e.getMessage());
			result = false;
		} catch (OperationApplicationException e) {
			DataUtils.log(TAG, "Exception insert collections "+e.getMessage()+" "+(contentResolver != null ? false:true));
			result = false;
		}			
		
		return result;
	}
	
	/**
	 * Returns where nuggetID sits in the collection's nuggets, scaled to 0 through 19. It queries
	 * the nuggets in Nugget.DEFAULT_SORT, counts the rows before the match and computes (20 *
	 * counter) / size with integer division. For example, with 10 nuggets and the match at index
	 * 7, the result is 140 / 10 = 14. It returns -1 when the collection has no nuggets or the id
	 * is absent.
	 */
	public int getCurrentNuggetPositionForCollection(int collectionID, int nuggetID) {
		
		ContentResolver resolver = Constants.getContext().getContentResolver();
		
		// The int is concatenated into the selection and no selection arguments are passed.
		String selection = "nugget.collectionId == " + collectionID;
		
		Cursor cursor = resolver.query(Nugget.CONTENT_URI, QueryNuggets.PROJECTION_SIMPLE, selection, null, Nugget.DEFAULT_SORT);
		
		List<NuggetDAO> nuggets = parseCursorForNuggets(cursor);
		
		int counter = 0;
		boolean found = false;
		// Guards the division below; with size 0 the method returns -1 instead of dividing by
		// zero.
		if(nuggets.size() > 0){
			
			for(NuggetDAO nugget : nuggets){
				if(nugget.getId() == nuggetID){
					found = true;
					break;
				}
				counter++;
			}
			
			// counter is always less than size when found, so the value stays below 20.
			return found ? (20 * counter) / nuggets.size() : -1;
		}else{
			return -1;
		}
	}
		
	/**
	 * Deletes only the row at CONTENT_URI/collectionID; this method sends no delete to the nugget
	 * URI for that collection's nuggets.
	 */
	public void deleteCollection(int collectionID) {
		
		ContentResolver resolver = Constants.getContext().getContentResolver();
		Uri entryUrl = Uri.parse(Collection.CONTENT_URI + "/" + collectionID);
		resolver.delete(entryUrl,null,null);
		
	}
	
	/**
	 * Filters on collection.id and returns the first parsed row, or null when nothing matches or
	 * the query returns a null cursor.
	 */
	public CollectionDAO getCollectionById(int collectionId){
		
		ContentResolver resolver = Constants.getContext().getContentResolver();
		
		String selection = "collection.id == " + collectionId;
		
		Cursor cursor = resolver.query(Collection.CONTENT_URI, QueryCollections.PROJECTION_SIMPLE, selection, null, Collection.DEFAULT_SORT);
		
		List<CollectionDAO> collections = parseCursorForCollections(cursor);
		if(collections.size() > 0){
			return collections.get(0);
		}else{
			return null;
		}
	}
	
	/**
	 * Returns every collection in Collection.DEFAULT_SORT. The list is empty, never null, when
	 * there are no rows.
	 */
	public List<CollectionDAO> getAllCollections(){
		
		ContentResolver resolver = Constants.getContext().getContentResolver();
		
		Cursor cursor = resolver.query(Collection.CONTENT_URI,QueryCollections.PROJECTION_SIMPLE, null, null, Collection.DEFAULT_SORT);
		
		return parseCursorForCollections(cursor);
	}
	
	/**
	 * Reads columns by the index constants in QueryCollections, so those constants must match the
	 * order of QueryCollections.PROJECTION_SIMPLE used by the callers. The cursor is closed in
	 * both the empty and non-empty branches, and a null cursor yields an empty list. Integer flags
	 * become true only when they equal 1.
	 */
	public List<CollectionDAO> parseCursorForCollections(Cursor cursor){
		
		List<CollectionDAO> result = new ArrayList<CollectionDAO>();
		
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			} else {
				while (cursor.moveToNext()) {
					CollectionDAO col = new CollectionDAO();

					col.setId(cursor.getInt(QueryCollections.ID));
					col.setTitle(cursor.getString(QueryCollections.TITLE));
					col.setDescription(cursor.getString(QueryCollections.DESCRIPTION));
					Gson gson = new Gson();
					// A new Gson per row rebuilds the AuthorDAO array from the JSON written by the
					// insert and update methods.
					col.setAuthors(gson.fromJson(cursor.getString(QueryCollections.AUTHORS), AuthorDAO[].class));
					col.setReleaseYear(cursor.getInt(QueryCollections.RELEASE_YEAR));
					col.setIsbn(cursor.getString(QueryCollections.ISBN));
					col.setImageUrl(cursor.getString(QueryCollections.IMAGE_URL));
					col.setAmazonLink(cursor.getString(QueryCollections.AMAZON_LINK));
					col.setAudibleLink(cursor.getString(QueryCollections.AUDIBLE_LINK));
					col.setModifiedDate(cursor.getLong(QueryCollections.MODIFIED_DATE));
					col.setBookURL(cursor.getString(QueryCollections.BOOK_URL));
					col.setShareSecretCode(cursor.getString(QueryCollections.SHARE_SECRET_CODE));
					col.setFav(cursor.getInt(QueryCollections.IS_FAV) == 1);
					col.setCurrentNuggetID(cursor.getInt(QueryCollections.CURRENT_NUGGET_ID));
					col.setNeedUpdate(cursor.getInt(QueryCollections.NEED_UPDATE) == 1);
					col.setSharedForSecret(cursor.getInt(QueryCollections.IS_SHARED_FOR_SECRET) == 1);
					col.setAnonymousNuggetsCount(cursor.getInt(QueryCollections.ANONYMOUS_NUGGETS_COUNT)); 
					col.setRegisteredNuggetsCount(cursor.getInt(QueryCollections.REGISTERED_NUGGETS_COUNT)); 
					col.setSecretNuggetsCount(cursor.getInt(QueryCollections.SECRET_NUGGETS_COUNT)); 
					col.setUserCollectionStatus(cursor.getInt(QueryCollections.USER_COLLECTION_STATUS));
					col.setSequenceNumber(cursor.getInt(QueryCollections.SEQUENCE_NUMBER));
					col.setRecommended(cursor.getInt(QueryCollections.RECOMMENDED) == 1);
					col.setFeatured(cursor.getInt(QueryCollections.FEATURED) == 1);
					result.add(col);
				}
				cursor.close();
			}
		}
		
		return result;		
	}
	
	/**
	 * Selects nuggets whose isDirty flag is 1, in Nugget.DEFAULT_SORT. updateDirty clears that
	 * flag for a given list.
	 */
	public List<NuggetDAO> getDirtyNuggets(){
		
		ContentResolver resolver = Constants.getContext().getContentResolver();
		
		String selection = "nugget.isDirty == 1";
		
		Cursor cursor = resolver.query(Nugget.CONTENT_URI, QueryNuggets.PROJECTION_SIMPLE, selection , null , Nugget.DEFAULT_SORT);
		
		return parseCursorForNuggets(cursor);
		
	}
	
	/**
	 * Maps each row into a NuggetDAO by the QueryNuggets index constants, which must match
	 * QueryNuggets.PROJECTION_SIMPLE. The DESCRIPTION column becomes text and TITLE becomes
	 * shortText, mirroring how the write methods store them. Only collectionID is set; no
	 * collection object is attached.
	 */
	public List<NuggetDAO> parseCursorForNuggets(Cursor cursor){
		

		List<NuggetDAO> result = new ArrayList<NuggetDAO>();
		
		if (cursor != null) {
			if (cursor.getCount() == 0) {
				cursor.close();
			} else {
				while (cursor.moveToNext()) {

					// Null cursors give an empty list, and the cursor is closed once all rows are
					// read.
					NuggetDAO nugget = new NuggetDAO();
					nugget.setId(cursor.getInt(QueryNuggets.ID));
					nugget.setText(cursor.getString(QueryNuggets.DESCRIPTION));
					nugget.setShortText(cursor.getString(QueryNuggets.TITLE));
					nugget.setImageUrl(cursor.getString(QueryNuggets.IMAGE_URL));
					nugget.setVisibility(cursor.getInt(QueryNuggets.VISIBILITY));
					nugget.setModifiedDate(cursor.getLong(QueryNuggets.MODIFIED_DATE));
					nugget.setFav(cursor.getInt(QueryNuggets.IS_FAV) == 1);
					nugget.setDirty(cursor.getInt(QueryNuggets.IS_DIRTY) == 1);
					nugget.setCollectionID(cursor.getInt(QueryNuggets.COLLECTION_ID));
					nugget.setSequence(cursor.getInt(QueryNuggets.SEQUENCE));

					result.add(nugget);
				}
				cursor.close();
			}
		}
		
		return result;
	}
	
	/**
	 * Sets isDirty to 0 for each nugget id in one batch and touches no other column. Returns false
	 * if applyBatch throws, and true for an empty list.
	 */
	public boolean updateDirty(List<NuggetDAO> nuggets) {
		
		boolean result = true;
		
		ContentResolver contentResolver = Constants.getContext().getContentResolver();
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();				
		
		for (NuggetDAO n : nuggets) {
			Builder nuggetBuilder = ContentProviderOperation.newUpdate(Nugget.buildNuggetUri(n.getId()));
			nuggetBuilder.withValue("isDirty", 0);
			batch.add(nuggetBuilder.build());
		}
		
		try {
			contentResolver.applyBatch(NuggetContract.CONTENT_AUTHORITY, batch);
		} catch (RemoteException e) {
			DataUtils.log(TAG, "Exception update nuggets "+e.getMessage());
			result = false;
		} catch (OperationApplicationException e) {
			DataUtils.log(TAG, "Exception update nuggets "+e.getMessage()+" "+(contentResolver == null ? true:false));
			result = false;
		}			
		
		return result;
	}
	
	/**
	 * Overwrites every stored nugget column except id at buildNuggetUri(id), including isDirty as
	 * the DAO holds it. A null argument does nothing.
	 */
	public void updateNugget(NuggetDAO nugget){
		
		if(nugget != null){
			ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
			Builder nuggetBuilder = ContentProviderOperation.newUpdate(Nugget.buildNuggetUri(nugget.getId()));
			nuggetBuilder.withValue("isFav", nugget.isFav() ?  1 : 0);
			nuggetBuilder.withValue("title", nugget.getShortText());
			nuggetBuilder.withValue("description", nugget.getText());
			nuggetBuilder.withValue("visibility", nugget.getVisibility());
			nuggetBuilder.withValue("imageUrl", nugget.getImageUrl());
			nuggetBuilder.withValue("modifiedDate", nugget.getModifiedDate());
			nuggetBuilder.withValue("isDirty",  nugget.isDirty() ?  1:0);
			nuggetBuilder.withValue("sequence", nugget.getSequence());
			// Uses the attached collection's id when one is set and falls back to getCollectionID
			// otherwise, so a nugget built from parseCursorForNuggets, which only has
			// collectionID, still keeps its collection.
			if(nugget.getNuggetCollection() != null){
				nuggetBuilder.withValue("collectionId", nugget.getNuggetCollection().getId());
			}else{
				nuggetBuilder.withValue("collectionId", nugget.getCollectionID());
			}
					
			batch.add(nuggetBuilder.build());
			
			applyBatch(batch);
		}
	}
	
	/**
	 * Tries insertNugget first and runs the update only when it returns false, which happens only
	 * if its batch threw RemoteException or OperationApplicationException. Whether an existing id
	 * makes the insert throw is up to the provider. A null nugget does nothing.
	 */
	public void updateOrInsertNugget(NuggetDAO nugget){
		
		if(nugget != null){
			
			if(!insertNugget(nugget)){
				
				ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();
				// The update writes the same columns as updateNugget, so a row that already exists
				// ends up with the DAO's values either way.
				Builder nuggetBuilder = ContentProviderOperation.newUpdate(Nugget.buildNuggetUri(nugget.getId()));
				nuggetBuilder.withValue("isFav", nugget.isFav() ?  1 : 0);
				nuggetBuilder.withValue("title", nugget.getShortText());
				nuggetBuilder.withValue("description", nugget.getText());
				nuggetBuilder.withValue("visibility", nugget.getVisibility());
				nuggetBuilder.withValue("imageUrl", nugget.getImageUrl());
				nuggetBuilder.withValue("sequence", nugget.getSequence());
				if(nugget.getNuggetCollection() != null){
					nuggetBuilder.withValue("collectionId", nugget.getNuggetCollection().getId());
				}else{
					nuggetBuilder.withValue("collectionId", nugget.getCollectionID());
				}
				nuggetBuilder.withValue("modifiedDate", nugget.getModifiedDate());
				nuggetBuilder.withValue("isDirty",  nugget.isDirty() ?  1:0);
						
				batch.add(nuggetBuilder.build());
				
				applyBatch(batch);
			}
		}
		
	}
	
	/**
	 * Inserts one nugget with its explicit id in a single-operation batch and returns false if the
	 * batch throws. The nugget is read without a null check, so callers must pass a non-null
	 * value.
	 */
	public boolean insertNugget(NuggetDAO nugget) {
		
		boolean result = true;
		
		ContentResolver contentResolver = Constants.getContext().getContentResolver();
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();				
		
		Builder nuggetBuilder = ContentProviderOperation.newInsert(Nugget.CONTENT_URI);
		nuggetBuilder.withValue("isFav", nugget.isFav() ?  1:0);
		nuggetBuilder.withValue("title", nugget.getShortText());
		nuggetBuilder.withValue("description", nugget.getText());
		nuggetBuilder.withValue("visibility", nugget.getVisibility());
		nuggetBuilder.withValue("imageUrl", nugget.getImageUrl());
		nuggetBuilder.withValue("modifiedDate", nugget.getModifiedDate());
		nuggetBuilder.withValue("isDirty",  nugget.isDirty() ?  1:0);
		nuggetBuilder.withValue("id", nugget.getId());
		nuggetBuilder.withValue("sequence", nugget.getSequence());
		// Picks collectionId the same way as updateNugget: the attached collection's id when
		// present, otherwise getCollectionID.
		if(nugget.getNuggetCollection() != null){
			nuggetBuilder.withValue("collectionId", nugget.getNuggetCollection().getId());
		}else{
			nuggetBuilder.withValue("collectionId", nugget.getCollectionID());
		}
		
		batch.add(nuggetBuilder.build());
		
		try {
			contentResolver.applyBatch(NuggetContract.CONTENT_AUTHORITY, batch);
		} catch (RemoteException e) {
			DataUtils.log(TAG, "Exception insert nuggets "+e.getMessage());
			result = false;
		} catch (OperationApplicationException e) {
			DataUtils.log(TAG, "Exception insert nuggets "+e.getMessage()+" "+(contentResolver != null ? false:true));
			result = false;
		}			
		
		return result;
	}	
	
	/**
	 * Bulk-inserts nuggets in one batch. Every row gets isFav from the parameter instead of the
	 * DAO, and isDirty is always 0, so migrated rows are not returned by getDirtyNuggets. Returns
	 * false if applyBatch throws.
	 */
	public boolean insertMigratedNuggets(List<NuggetDAO> nuggetDAOs, boolean isFav) {
		
		boolean result = true;
		
		ContentResolver contentResolver = Constants.getContext().getContentResolver();
		ArrayList<ContentProviderOperation> batch = new ArrayList<ContentProviderOperation>();				
		
		for (NuggetDAO nuggetDAO : nuggetDAOs) {
			Builder nuggetBuilder = ContentProviderOperation.newInsert(Nugget.CONTENT_URI);
			nuggetBuilder.withValue("title", nuggetDAO.getShortText());
			nuggetBuilder.withValue("description", nuggetDAO.getText());
			nuggetBuilder.withValue("visibility", nuggetDAO.getVisibility());
			nuggetBuilder.withValue("imageUrl", nuggetDAO.getImageUrl());
			nuggetBuilder.withValue("modifiedDate", nuggetDAO.getModifiedDate());
			nuggetBuilder.withValue("id", nuggetDAO.getId());
			nuggetBuilder.withValue("sequence", nuggetDAO.getSequence());
			if(nuggetDAO.getNuggetCollection() != null){
				nuggetBuilder.withValue("collectionId", nuggetDAO.getNuggetCollection().getId());
			}else{
				nuggetBuilder.withValue("collectionId", nuggetDAO.getCollectionID());
			}
			nuggetBuilder.withValue("isFav", isFav ?  1:0);
			nuggetBuilder.withValue("isDirty", 0); 

			// Allows the provider to yield between inserts, so a large batch does not hold the
			// database the whole time.
			nuggetBuilder.withYieldAllowed(true);
			batch.add(nuggetBuilder.build());
		}
		
		try {
			contentResolver.applyBatch(NuggetContract.CONTENT_AUTHORITY, batch);
		} catch (RemoteException e) {
			DataUtils.log(TAG, "Exception insert nuggets "+e.getMessage());
			result = false;
		} catch (OperationApplicationException e) {
			DataUtils.log(TAG, "Exception insert nuggets "+e.getMessage()+" "+(contentResolver != null ? false:true));
			result = false;
		}			
		
		return result;
	}	

}

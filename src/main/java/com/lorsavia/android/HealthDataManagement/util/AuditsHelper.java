/*
 * Records document audits in a local database and queues them as AuditOperations on the service.
 * sendAudit skips a document that already has a recent audit in the same mode. Offline audits are
 * only stored. Online ones get a row, either reused or newly inserted, and its id travels with the
 * queued operation. uploadOfflineAudits later turns every stored offline row into a priority
 * request, and updateOrDeleteAudit settles a row by id. The constructor runs cleanupData, and
 * release closes the database, so the helper must not be used after release.
 */
package com.lorsavia.android.HealthDataManagement.util;

import android.content.Context;
import android.database.Cursor;

import com.lorsavia.android.HealthDataManagement.adapters.AuditsDatabaseAdapter;
import com.lorsavia.android.HealthDataManagement.service.ServiceCallback;
import com.lorsavia.android.HealthDataManagement.service.LorsaviaService;
import com.lorsavia.android.HealthDataManagement.service.operation.AuditOperation;
import com.lorsavia.webreader.view.data.response.DocumentMetadata;
import com.lorsavia.webreader.view.data.response.WSBase;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Passes itself as the callback for every operation it queues, but ignores all four callback
 * methods.
 */
public class AuditsHelper implements ServiceCallback {
    private static final String LOG_TAG = "AuditsHelper";
    private Context context;
    private AuditsDatabaseAdapter database;
    private LorsaviaService service;

    public AuditsHelper(Context appContext, LorsaviaService service) {
        this.service = service;
        context = appContext;
        database = new AuditsDatabaseAdapter(appContext);
        // Runs on every construction, before any audit is read or written.
        database.cleanupData();
    }

    public void sendAudit(DocumentMetadata docMetadata, boolean isOffline) {
        DebugLog.debug(LOG_TAG, "sendAudit isOffline: " + isOffline);
        
        // logCursor closes the cursor it is given, so this cursor is used for logging only.
        logCursor(database.getAllAudits());

        // Checks by URL and mode, so an offline and an online audit of the same document are
        // judged separately.
        if(database.hasRecentDocumentAudits(docMetadata.getUrl(), isOffline)) {
            DebugLog.debug(LOG_TAG, "Already called for doc " + docMetadata.getUrl());
            return;
        }
        
        if(isOffline) {
            // The returned row id is not needed here, because uploadOfflineAudits reads offline
            // rows back from the database with their ids.
            database.insertAudit(docMetadata.getUrl(), currentTimestamp(), isOffline);
        } else {
        	// A negative id means no row exists yet for this URL and mode, so one is inserted with
        	// the current time.
        	long auditId = database.lookupRowId(docMetadata.getUrl(), isOffline);
            
            if(auditId < 0) {
            	auditId = database.insertAudit(docMetadata.getUrl(), currentTimestamp(), isOffline);
            }
            
            // A new timestamp is taken for the operation, so within the same call it can differ by
            // a second from the one stored in the row.
            AuditOperation auditOp = AuditOperation.create(context, service, docMetadata.getUrl(), currentTimestamp(), null, this, auditId);
            
            // When the service is missing, the row stays in the database but nothing is sent.
            if(service != null) {
                DebugLog.debug(LOG_TAG, "adding audit operation to queue");
            	service.submitRequest(auditOp, this);
            }
            else {
            	DebugLog.warning(LOG_TAG, "service is null: cannot add audit operation");
            }
        }
    }

    public void updateOrDeleteAudit(long rowId) {
        DebugLog.debug(LOG_TAG, "updateOrDeleteAudit " + rowId);

        // Offline rows are removed once settled. Online rows stay and get a new access time in the
        // same format that insertAudit stores.
        if(database.isOfflineRecord(rowId)) {
            DebugLog.debug(LOG_TAG, "deleting offline record");
            database.deleteAudit(rowId);
        } else {
            DebugLog.debug(LOG_TAG, "updating time stamp");
            database.updateAccessTime(rowId, currentTimestamp());
        }
    }

    public String currentTimestamp() {
        // A new formatter is made on each call because SimpleDateFormat instances are not safe to
        // share across threads. The result has second precision in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }
    
    /**
     * Prints each row from the cursor's current position onward, with every column in COLUMNS, and
     * then closes the cursor. A null or already closed cursor is ignored.
     */
    public void logCursor(Cursor cursor) {
        if(cursor != null && !cursor.isClosed()) {
            try {
	            while (!cursor.isAfterLast()) {
	                StringBuilder stringBuilder = new StringBuilder();
	                
	                for (int i = 0; i < AuditsDatabaseAdapter.COLUMNS.length; i++) {
	                	String col = AuditsDatabaseAdapter.COLUMNS[i];
	                    stringBuilder.append(" [" + col + "] " + cursor.getString(cursor.getColumnIndex(col)));
	                }
	                
	                DebugLog.debug(LOG_TAG, "CursorData: " + stringBuilder.toString());
	                cursor.moveToNext();
	            }
            }
            finally{
            	if(cursor != null)
            	{
            		cursor.close();
            	}
            }
        }
    }
    
    public void uploadOfflineAudits() {
        DebugLog.debug(LOG_TAG, "uploadOfflineAudits");
        
        Cursor offlineAuditsCursor = null; 
        try   	
        {
        	offlineAuditsCursor = database.getOfflineAudits();
        	// A closed cursor is treated as having no offline audits.
        	if(offlineAuditsCursor.isClosed())
        	{
        		return;
        	}
	        int docIndex = offlineAuditsCursor.getColumnIndex("doc");
	        int accessTimeIndex = offlineAuditsCursor.getColumnIndex("accessTime");
	        int rowIdIndex = offlineAuditsCursor.getColumnIndex("_id");
	        
	        DebugLog.debug(LOG_TAG, " Looping over audits found in db");
	        while (!offlineAuditsCursor.isAfterLast()) {
	            String accessTime = offlineAuditsCursor.getString(accessTimeIndex);
	            String docId = offlineAuditsCursor.getString(docIndex);
	            long rowId = offlineAuditsCursor.getLong(rowIdIndex);
	            
	            // Reuses the stored access time and row id, so the request reports when the
	            // document was read, not when it is uploaded.
	            AuditOperation op = AuditOperation.create(context, service, docId, accessTime, null, this, rowId);
	            
	            DebugLog.debug(LOG_TAG, "adding audit operation to front of queue");
	            // Priority submission puts these backlog audits ahead of queued work.
	            service.submitPriorityRequest(op, this);
	            offlineAuditsCursor.moveToNext();
	        }
        }
        finally{
        	if(offlineAuditsCursor != null){
        		offlineAuditsCursor.close();
        	}
        }
    }

    /**
     * After this call the database is closed, and any further sendAudit or upload call would use a
     * closed adapter.
     */
    public void release() {
        if(database != null)
        {
            database.close();
        }
    	
    }

	@Override
	public void onServiceConnected() {
		// not interested
		
	}

	@Override
	public void onServiceDisconnected() {
		// not interested
		
	}

	@Override
	public void onItemLoaded(WSBase item, int itemType) {
		// not interested
	}

	@Override
	public void onItemUpdated(WSBase item, int itemType) {
		// not interested
	}
}

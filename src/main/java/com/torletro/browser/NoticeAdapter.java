/*
 * Feeds an expandable list of notices that are fetched from the network in pages. The constructor
 * enqueues a status request, and its result compares the server's last-modified time with the
 * stored one, decides whether to refresh, and loads the first page through loadNotices. Each page
 * result is posted to the handler, which appends notice ids to groupIds and the items to
 * noticesById. Showing the last group asks for the next page until an empty page arrives. Every
 * group has exactly one child, which shows the description and an action button that opens the
 * notice's URL.
 */
package com.torletro.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.torletro.huf4android.App;
import com.torletro.huf4android.App.ActivityKey;
import com.torletro.network.NetworkManager;
import com.torletro.network.observer.NetworkObserver;
import com.torletro.network.request.ErrorResult;
import com.torletro.network.request.NoticeListResponse;
import com.torletro.network.request.NoticeStatusResponse;
import com.torletro.network.request.NoticeTask;
import com.torletro.network.request.StatusTask;
import com.torletro.spark.cache.NoticeItem;
import com.torletro.util.NoticeDialogs;
import com.torletro.wonton.PreferenceUtil;
import com.torletro.powerdvd.PMA140804_01.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class NoticeAdapter extends BaseExpandableListAdapter{

	private NetworkManager taskRunner ;
	Context context ;
	/**
	 * Created on the constructing thread's looper; the network callbacks post their list changes
	 * through it, so groupIds, noticesById and notifyDataSetChanged are all handled on that
	 * thread.
	 */
	Handler handler ;
    /**
     * Notice ids in display order. A group position indexes this list, and the id found there keys
     * noticesById.
     */
    List<Long> groupIds ;
	/**
	 * Becomes false once a page arrives with no notices, which stops getGroupView from asking for
	 * more.
	 */
	boolean hasMore ;
    Map<Long, NoticeItem> noticesById ;
    OnClickListener listener ;
    /**
     * Passed to every NoticeTask. It is read from preferences when no refresh is needed, otherwise
     * it is taken from a page response.
     */
    long totalCount;
    /**
     * Set by the status result when the server's last-modified time is newer than the cached one.
     */
    boolean refreshing = false;
    private int lastRequestedCount;
    /**
     * Cleared either by a status result that needs no refresh or by the first page whose total
     * differs from the current totalCount; after that, page totals are no longer stored.
     */
    boolean awaitingCount;
    
    public static String extraDownloadAction = "com.torletro.action.EXTRA_DOWNLOAD";
    
    public NoticeAdapter(Context context, OnClickListener itemListener) {
        this.context = context;
        handler = new Handler();
        groupIds = new ArrayList<Long>();
        hasMore = true;
        taskRunner = App.getFaceDetector();
        noticesById = new HashMap<Long, NoticeItem>();
        listener = itemListener;
        lastRequestedCount = 0;
        awaitingCount = true;
        
        // Without a task runner no status request is sent, so the list stays empty and no loading
        // indicator appears.
        if (taskRunner != null) {
            StatusTask statusTask = new StatusTask(context, taskRunner, new StatusTask.StatusCallback() {
                @Override
                public void onCancel(Void object) {
                    Log.i("NoticeItemAdapter", "RetrieveStatusResponse cancel");
                }

                @Override
                public void onError(ErrorResult object) {
                    final ErrorResult er = (ErrorResult) object;
                    Log.i("NoticeItemAdapter", "RetrieveStatusResponse error: " + er.toString());
                    // UI work is posted to the handler instead of being done in the callback: the
                    // loading indicator is hidden, the list is emptied and an error dialog is
                    // shown.
                    handler.post(new Runnable() {

                        public void run() {
                            NoticeDialogs.hideNoticeLoading(ActivityKey.Notice);
                            groupIds.clear();
                            NoticeAdapter.this.notifyDataSetChanged();
                            NoticeDialogs.showNoticeDialog(ActivityKey.Notice, listener,
                                    NetworkManager.getErrorMessage(er.exception));
                        }
                    });
                }

                @Override
                public void onResult(NoticeStatusResponse object) {
                    NoticeStatusResponse noticeStatusResponse = (NoticeStatusResponse) object;
                    Log.i("NoticeItemAdapter", "RetrieveStatusResponse complete");
                    refreshing = false;
                    long lastModified = noticeStatusResponse.noticeStatus.lastModified;
                    // Example: a cached value of 100 and a server value of 150 trigger a refresh,
                    // so 150 is stored and the total comes from the page response; equal values
                    // reuse the stored total count.
                    long cacheLastModified = PreferenceUtil.getLong2("NoticeLastModified", Long.valueOf(0L), context).longValue();
                    Log.d("NoticeItemAdapter", "cacheLastModified : " + cacheLastModified + " lastModified : " + lastModified);

                    if (cacheLastModified < lastModified) {
                        refreshing = true;
                        PreferenceUtil.setNoticeLastModified(context, lastModified);                        
                    }
                    
                    if (!refreshing) {
                        awaitingCount = false;
                        totalCount = PreferenceUtil.getLong2("NoticeTotalCount", Long.valueOf(0L), context);
                    }

                    // Both branches load the first page; the flag only changes what the NoticeTask
                    // is told.
                    loadNotices(refreshing);
                }
            });

            taskRunner.enqueue(statusTask);
            NoticeDialogs.showNoticeLoading(ActivityKey.Notice);
        }
    }
	
    final void loadNotices(boolean refreshing)
    {
        // Example: with 20 notices already loaded, the next page starts at offset 21.
        int startOffset = groupIds.size() + 1; // 1-based index
        // The refreshing parameter shadows the field here, while totalCount is the field's current
        // value.
        NoticeTask noticeTask = new NoticeTask(taskRunner, new Date(0L), startOffset, refreshing, totalCount, fetchCallback);
        taskRunner.enqueue(noticeTask);
    }
	
	/**
	 * Set up with the other field initializers before the constructor body runs, so it already
	 * exists when the status result calls loadNotices.
	 */
	private NoticeTask.NoticeCallback fetchCallback = new NoticeTask.NoticeCallback() {

	    @Override
	    public void onError(ErrorResult errorObject) {
            final ErrorResult er = (ErrorResult) errorObject;
	        handler.post(new Runnable() {
	            @Override
	            public void run() {
                    NoticeDialogs.hideNoticeLoading(ActivityKey.Notice);                    

                    // Clearing groupIds drops every page loaded so far, while noticesById keeps
                    // its entries.
                    groupIds.clear();
                    NoticeAdapter.this.notifyDataSetChanged();
                    NoticeDialogs.showNoticeDialog(ActivityKey.Notice, listener, 
                            NetworkManager.getErrorMessage(er.exception));
	            }
	        });
	    }
	    
		@Override
		public void onResult(NoticeListResponse r) {		    
		    final NoticeListResponse rsp = (NoticeListResponse)r;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Collection<NoticeItem> notices = rsp.notices;
                    // Ids are appended in response order with no duplicate check, so a repeated
                    // nid adds another group that points at the same map entry.
                    for (NoticeItem notice: notices) {
                        long nid = notice.nid;
                        groupIds.add(nid);
                        noticesById.put(notice.nid, notice);
                    }
                    
                    // An empty page ends paging: with hasMore false, getGroupView no longer calls
                    // loadNotices.
                    hasMore = (notices.size() > 0);

                    // Example: a current total of 0 and a response total of 12 store 12 and clear
                    // awaitingCount; an equal total leaves awaitingCount set for the next page.
                    if (awaitingCount && totalCount != rsp.totalCount) {
                        totalCount = rsp.totalCount;
                        PreferenceUtil.setLong("NoticeTotalCount", Long.valueOf(totalCount), context);
                        awaitingCount = false;
                    }
                    
                    NoticeAdapter.this.notifyDataSetChanged();    
                    
                    NoticeDialogs.hideNoticeLoading(ActivityKey.Notice);
                }
            });		    
        }

        @Override
        public void onCancel(Void r) {
            Log.i("NoticeItemAdapter", "GetNoticesTask cancel.");
            
            handler.post(new Runnable() {
               @Override
               public void run() {
                   NoticeDialogs.hideNoticeLoading(ActivityKey.Notice);                    

                   groupIds.clear();
                   NoticeAdapter.this.notifyDataSetChanged();
                   // A cancelled fetch also empties the list, but the dialog gets an empty
                   // message.
                   NoticeDialogs.showNoticeDialog(ActivityKey.Notice, listener, "");
               }
           });               
        }
	};


	/**
	 * Shared by every child view. The tag set in getChildView holds the group position, which
	 * selects the notice whose actionUrl is opened.
	 */
	private OnClickListener actionClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Integer noticeIndex = (Integer) v.getTag();
			NoticeItem noticeItem = (NoticeItem) getGroup(noticeIndex);
			String actionUrl = noticeItem.actionUrl;
			// Nothing happens when the notice activity is not available.
			final Activity activity = App.getActivity(ActivityKey.Notice);
            if (activity == null) {
                return;
            }
            Log.i("NoticeItemAdapter", "doAction() actionUrl=" + actionUrl);
            Intent intent = null;
            boolean extraDownload = actionUrl.indexOf("ycp://extra") == 0;
            if (actionUrl.indexOf("market://") == 0 ||
            		actionUrl.indexOf("http://") == 0 ||
            		actionUrl.indexOf("https://") == 0 || extraDownload) {
            	Uri uri = Uri.parse(actionUrl);
            	intent = new Intent(extraDownload ? extraDownloadAction : Intent.ACTION_VIEW, uri);
            	
            	// A failed start, such as having no activity that handles the intent, is printed
            	// and otherwise ignored.
            	try {
                    activity.startActivity(intent);  
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                } 
            }
           
		}
	};

	@Override
	public int getGroupCount() {
		return groupIds.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// Each notice has exactly one child, its detail view.
		return 1;
	}

	@Override
	public Object getGroup(int groupPosition) {
		long id = getGroupId(groupPosition);
        // Returns null when the id has no map entry.
        return (noticesById.containsKey(id)) ? noticesById.get(id) : null;

    }

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupIds.get(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}
	
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		NoticeViewHolder holder;
		NoticeItem notice = (NoticeItem) getGroup(groupPosition);
		long lastViewed = 0L;
		long groupId = getGroupId(groupPosition);
		// Last time the notice view was seen, kept by the dispatcher; a missing entry counts as 0,
		// so every notice then shows as new.
		Long timestamp = taskRunner.dispatcher.viewTimes.get(NetworkObserver.ViewType.NoticeView);

		if (timestamp != null) lastViewed = (long)timestamp;
		int newFlag = View.INVISIBLE;
		// The id is compared directly with the last-viewed value. Example: lastViewed 40 shows the
		// icon for id 41 but not for id 40.
		if ( groupId > lastViewed ) {
			newFlag = View.VISIBLE;
		}
	    if (convertView != null)
	    {
	        holder = (NoticeViewHolder) convertView.getTag();
	    } 
	    else  
	    {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.notice_grid_item, parent, false);

	        holder = new NoticeViewHolder();
	        holder.newIconView = (ImageView)convertView.findViewById(R.id.NoticeItemNewIcon);
	        holder.arrowUpView = (ImageView) convertView.findViewById(R.id.NoticeItemArrowUp);
	        holder.arrowDownView = (ImageView) convertView.findViewById(R.id.NoticeItemArrowDown);
	        holder.dateView = (TextView)convertView.findViewById(R.id.NoticeItemDate);
            holder.versionView = (TextView)convertView.findViewById(R.id.NoticeItemVersion);
            holder.featureView = (TextView)convertView.findViewById(R.id.NoticeItemFeature);
	        convertView.setTag(holder); 
	    } 

	    holder.newIconView.setVisibility(newFlag);	    
	    
	    // Without a notice, the recycled row keeps its old texts.
	    if ( notice != null ) {
            holder.featureView.setText(notice.shortDesc);
            holder.dateView.setText(notice.noticeDate.toString());
	    }
        
        /* Load more notices once the last group is shown and the previous page
         * was not empty. lastRequestedCount keeps the same count from being
         * requested again. */
        if (hasMore && groupPosition >= getGroupCount() - 1
                && lastRequestedCount != getGroupCount()) {
            lastRequestedCount = getGroupCount();
            loadNotices(false);
        }
	    
	    // The up arrow marks an expanded group and the down arrow a collapsed one; the hidden
	    // arrow is set GONE.
	    if (isExpanded) {
	    	holder.arrowUpView.setVisibility(View.VISIBLE);
	    	holder.arrowDownView.setVisibility(View.GONE);
	    }
	    else {
	    	holder.arrowUpView.setVisibility(View.GONE);
	    	holder.arrowDownView.setVisibility(View.VISIBLE);
	    }
	    
	    return convertView;
	}
	

    @Override
    public View getChildView(int groupPosition, int childPosition,
            boolean isLastChild, View convertView, ViewGroup parent) {
    	
    	// getChild returns the group's notice, so the child shows details of the same item as its
    	// group.
    	NoticeItem noticeItem = (NoticeItem) getChild(groupPosition, childPosition);
    	 NoticeGridItemChild child ;
    	 // A recycled convertView is cast straight to NoticeGridItemChild because this adapter
    	 // creates only that type for children. The click listener is attached once, when the
    	 // child is created.
    	 if (convertView != null) {
    		 child = (NoticeGridItemChild)convertView;
    	 }
    	 else {
    		 child = new NoticeGridItemChild(context);
    		 child.setActionOnclickListener(actionClickListener);
    	 }
    	 
    	 // Reset on every bind because a recycled child may now belong to another group, and
    	 // actionClickListener reads this position back.
    	 child.setTag(Integer.valueOf(groupPosition));
    	 child.setFeatureDescription(noticeItem.desc);
    	 child.setActionName(noticeItem.actionName);
    	 boolean isActionButtonEnabled = false;
    	 // enable the action only for supported url schemes
    	 String actionUrl = noticeItem.actionUrl;
    	
    	 // Same scheme test as in actionClickListener, so the button is enabled only for URLs the
    	 // click would actually open.
    	 if (actionUrl.indexOf("market://") == 0 ||
          actionUrl.indexOf("http://") == 0 ||
          actionUrl.indexOf("https://") == 0 || 
          actionUrl.indexOf("ycp://extra") == 0)
          	isActionButtonEnabled = true;
    	 
    	 child.setActionEnabled( isActionButtonEnabled );
         
    	 return child;
    }

   
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
    
    @Override
    public boolean hasStableIds() {
        // Reports that ids are not stable, so the list does not rely on an id staying with its
        // position.
        return false;
    }
    
    final class NoticeViewHolder {
        TextView dateView;
        TextView versionView;
        TextView featureView;
        ImageView arrowUpView;
        ImageView arrowDownView;
        ImageView newIconView;
    }   
}

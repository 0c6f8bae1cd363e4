/*
 * Reads the device calendar off the main thread and passes today's events as a JSON array to an
 * optional callback on the main thread. The ContentResolver must be the first execute argument.
 * Reminders are cached before events are converted, because toJsonArray attaches reminders from
 * that cache.
 */
package com.garnonia.android.calendar;

import android.content.ContentResolver;
import android.os.AsyncTask;

import com.garnonia.android.calendar.CalendarUtil.Event;
import com.garnonia.android.calendar.CalendarUtil.Reminder;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/***
 * 
 * 
 * 功能描述：异步查询任务类，通过task来异步回调查询的结果集
 *
 */
public class CalendarEventQueryTask extends AsyncTask<Object, Object, Object> {

	private CalendarQuery.QueryCallback callback;
	/**
	 * @param callback 查询的回调
	 */
	public CalendarEventQueryTask( CalendarQuery.QueryCallback callback) {
		 this.callback=callback;
	}


	@Override
	protected Object doInBackground(Object... params) {
		ContentResolver cr=(ContentResolver)params[0];
		HashMap<String,ArrayList<Reminder>> cache=CalendarQuery.queryReminders(cr, -999999999l);
		CalendarUtil.setCache(cache);
		ArrayList<Event>eList=CalendarQuery.queryEvents(cr, null);
		return CalendarQuery.toJsonArray(eList);
	}


	@Override
	protected void onPostExecute(Object result) {

		super.onPostExecute(result);

		if(callback!=null)
		{
			if(result instanceof JSONArray){
				callback.onQueryCalendarComplete((JSONArray)result);
			}
			else{
				// toJsonArray returns null when the query failed or found no events, so the
				// callback then receives null.
				callback.onQueryCalendarComplete(null);
			}
			
		}
		
	}
	

}

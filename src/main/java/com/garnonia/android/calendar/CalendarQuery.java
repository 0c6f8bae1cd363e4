/*
 * Reads events and reminders from the Android calendar provider through a ContentResolver and
 * turns events into JSON. queryReminders groups reminder rows by event ID into a map that callers
 * store with CalendarUtil.setCache. toJsonArray then keeps only events visible today, attaches
 * each one's reminders from that cache, and serialises them. Both query methods close their cursor
 * in finally and return null on any exception. They log only a SecurityException, such as one
 * thrown when calendar permission is missing.
 */
package com.garnonia.android.calendar;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.text.TextUtils;

import com.garnonia.android.calendar.CalendarUtil.Event;
import com.garnonia.android.calendar.CalendarUtil.Reminder;
import com.garnonia.android.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/***
 * 
 * 
 * 功能描述：查询工具类，用于查询日历，events，reminders数据
 *
 */
public class CalendarQuery {

	/**查询事件
	 * 
	 * @param cr ContentResolver
	 * @param calendarID 日历ID
	 * @return 事件result
	 */
	@SuppressWarnings("finally")
	public static  ArrayList<Event> queryEvents(ContentResolver cr,
			 String calendarID)
	{
		Cursor evts=null;
		try {
			ArrayList<Event> evtAL= new ArrayList<Event>();
			// A null or empty calendarID queries events from every calendar; otherwise only rows
			// of that calendar are selected.
			if(TextUtils.isEmpty(calendarID))
			{
				evts=cr.query(Events.CONTENT_URI,
						null, null, null, null);
			}
			else
			{
				evts=cr.query(Events.CONTENT_URI,
						null, "calendar_id=?",
					    new String[]{calendarID}, null);
			}
			
			 // If cr.query returns null, this line throws and the generic catch returns null
			 // instead of an empty list.
			 int eventsCount=evts.getCount();
			 
			 if(eventsCount>0)
			 {
				 if(evts.moveToFirst())
				 {
					 do {
						Event em= new CalendarUtil().new Event();						
								
						int idIndex = evts.getColumnIndex(Events._ID);
						int titleIndex = evts
							.getColumnIndex(Events.TITLE);
						int ownerIndex = evts
								.getColumnIndex(Events.ORGANIZER);
						int dscIndex = evts
								.getColumnIndex(Events.DESCRIPTION);
						int startIndex=evts
								.getColumnIndex(Events.DTSTART);
						int locIndex=evts
								.getColumnIndex(Events.EVENT_LOCATION);
						int endIndex=evts
								.getColumnIndex(Events.DTEND);
						int timezoneStartIndex=evts
								.getColumnIndex(Events.EVENT_TIMEZONE);
						int timezoneEndIndex=evts
								.getColumnIndex(Events.EVENT_END_TIMEZONE);
						int durationIndex=evts
								.getColumnIndex(Events.DURATION);
						int allDayIndex=evts
								.getColumnIndex(Events.ALL_DAY);
						int eventStatusIndex=evts
								.getColumnIndex(Events.STATUS);
						int rruleIndex=evts
								.getColumnIndex(Events.RRULE);
						int rdateIndex=evts
								.getColumnIndex(Events.RDATE);
						
						
						em.setEventId(String.valueOf(evts
								.getLong(idIndex)));
						em.setTitle(evts.getString(titleIndex));
						em.setOrganizer(evts.getString(ownerIndex));
						em.setDescription(evts.getString(dscIndex));
						// DTSTART and DTEND are epoch milliseconds; recurring events usually carry
						// DURATION instead of DTEND.
						em.setStartTime(evts.getLong(startIndex));
						em.setLocation(evts.getString(locIndex));
						em.setEndTime(evts.getLong(endIndex));
						em.setTimeZone(evts.getString(timezoneStartIndex));
						em.setEndTimeZone(evts.getString(timezoneEndIndex));
						em.setDuration(evts.getString(durationIndex));
						em.setAllDay(evts.getString(allDayIndex));
						em.setEventStatus(evts.getString(eventStatusIndex));
						em.setRrule(evts.getString(rruleIndex));
						em.setRdate(evts.getString(rdateIndex));
						evtAL.add(em);
					}while (evts.moveToNext());
				 }
				
			 }
		 // An empty list means no rows matched, which is distinct from null on failure.
		 return evtAL;
		} catch (SecurityException e) {
			Logger.log(e.getMessage());
			return null;
		} 
		catch (Exception e) {
			return null;
		}
		 finally{
			 if(evts!=null)
			 {
				 evts.close();
			 }
		 }
		
	}
	
	/**查询事件提醒
	 * 
	 * @param cr ContentResolver
	 * @param eventId event id，-999999999表示查询全部提醒
	 * @return 提醒result
	 */
	@SuppressWarnings("finally")
	public static  HashMap<String,ArrayList<Reminder>>queryReminders(ContentResolver cr,
			Long eventId)
	{
		Cursor reminders=null;
		try {
			// The map stays null when the cursor has no rows, so callers get null both when there
			// are no reminders and when the query fails.
			HashMap<String,ArrayList<Reminder>> reminderTL = null;
			// The sentinel -999999999 selects all reminders; any other ID goes through
			// Reminders.query for that event alone. The == comparison unboxes eventId, so a null
			// Long throws and yields null.
			if(-999999999l==eventId)
			{
				reminders= cr.query(Reminders.CONTENT_URI, null, null,
						null, null);
			}
			else
			{
				reminders = Reminders.query(cr,
					eventId, null);
			}
		    
			int count=reminders.getCount();
			if(count>0)
			{
			    reminderTL=new HashMap<String, ArrayList<Reminder>>();
			    if(reminders.moveToFirst())
			    {
			        do{
			            Reminder remi=	new CalendarUtil().new Reminder();
			            int eventIdIndex=reminders.getColumnIndex(
			                    Reminders.EVENT_ID);
			            int minutesIndex=reminders.getColumnIndex(
			                    Reminders.MINUTES);
			            int methodIndex=reminders.getColumnIndex(
			                    Reminders.METHOD);
			            
			            // The event ID is read as a string so that keys match Event.getEventId,
			            // which comes from String.valueOf of the long _ID.
			            String eId=reminders.getString(eventIdIndex);					
								
			            remi.setEventId(eId);
			            remi.setMinutes(reminders.getString(minutesIndex));
			            remi.setMethod(reminders.getString(methodIndex));
			            ArrayList<Reminder> ers;
			            // The first row for an ID creates its list and later rows append to it,
			            // keeping cursor order within each event.
			            if(reminderTL.containsKey(eId))
			            {
			            	ers=reminderTL.get(eId);
			            }
			            else
			            {
			            	ers=new ArrayList<Reminder>();
			            	reminderTL.put(eId, ers);
			            }
			            ers.add(remi);
			        }while(reminders.moveToNext());
			    }
			}
			
		    return reminderTL;
		} catch (SecurityException e) {
			Logger.log(e.getMessage());
			return null;
		} 
		catch (Exception e) {
			return null;
		}
		finally{
			if(reminders!=null)
			{
				reminders.close();
			}
			
		}
	}
	
	/**转换为json格式，只保留今日的事件
	 *
	 *  @param events 事件集合
	 * @return json数组
	 */
	public static JSONArray toJsonArray(ArrayList<Event>events)
	{
		try {
			// Null or empty input yields null. A non-empty list with nothing visible today yields
			// an empty array.
			if(events != null && events.size() > 0){
				JSONArray array = new JSONArray();
				int i = 0;
				for (Event ev : events) {
					if(!ev.isVisibleToday())
						continue;
					// Reminders come from the static cache, so queryReminders results must be
					// stored with CalendarUtil.setCache first; otherwise every event gets null
					// reminders.
					ev.setReminders(CalendarUtil.getReminders(ev.getEventId()));
					// i counts only kept events, so indices stay contiguous. Using the loop
					// position instead would leave gaps that JSONArray pads with nulls.
					array.put(i, ev.toJson());
                    i++;
				}
				return array;
			}
		} catch (Exception e) {
		}
		return null;
	}
	
	
	
	//异步查询回调，返回今日事件的json数组
	public interface QueryCallback{
		 /**
		  * CalendarEventQueryTask calls this on the main thread with today's events, or with null
		  * when no events were found or the query failed.
		  */
		 public void onQueryCalendarComplete(JSONArray array);
	 }
}

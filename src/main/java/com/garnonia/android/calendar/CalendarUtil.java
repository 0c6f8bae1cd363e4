package com.garnonia.android.calendar;

import android.text.TextUtils;

import com.garnonia.android.util.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

/***
 * 
 * 
 * 功能描述：日历数据工具类
 *
 */
public class CalendarUtil {

	/**将具体的时间戳转换为指定的格式日期
	 * 
	 * @param ld 和标准时区一致的时间戳
	 * @return 时间日期
	 */
	public static String formatDateTime(long ld)  
    {  
        // Returns "" for a zero or negative timestamp, and also when formatting throws. The result
        // uses the device's default locale and time zone.
        Date df;
        String str="";
		try {
			if(ld>0)
			{
				df = new Date(ld);
				SimpleDateFormat dts = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
				 
		        str = dts.format(df);		       
			}
		} catch (Exception e) {
		}
        Logger.log("ld==="+ld+" dtr="+str);
        return str;   
    }  
	
	/**
	 * Keyed by event id as a String, the same form as Event.getEventId(). It is filled once per
	 * query by setCache() and read by getReminders().
	 */
	private static HashMap<String,ArrayList<Reminder>> cache;
	private static HashMap<String,ArrayList<Object>>  objectCache;
	
	/**获取提醒结果集
	 * 
	 * @param eventId event id
	 * @return array list
	 */
	public static ArrayList<Reminder> getReminders(String eventId)
	{   
		// Null when setCache() was never called or was given null, for example when there are no
		// reminder rows; otherwise null for an id with no reminders.
		if(cache!=null)
		{
			return cache.get(eventId);
		}
			
		return null;
		
	}
	
	/**设置缓存
	 * 
	 * @param cm hash map
	 */
	public static void setCache(HashMap<String,ArrayList<Reminder>> cm)
	{
		cache=cm;
	}
	
	/**将具体的时间戳转换为指定格式日期 yyyy-MM-dd
	 * 
	 * @param ld long
	 * @return "yyyy-MM-dd"，格式化失败时返回空串
	 */
	public static  String formatDate(long ld)
	{
		 Date df;
	        String str="";
			try {
				// Unlike formatDateTime(), there is no guard for ld<=0, so 0 formats as the epoch
				// date in the default time zone.
				df = new Date(ld);
				SimpleDateFormat dts = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				 
		        str = dts.format(df);	
			} catch (Exception e) {
			}
	        return str;
	}
	public CalendarUtil() {
		super();		
	}
	private ArrayList<Event>events=null;
	
	 /**
	  * A non-static inner class, so creating one needs an enclosing instance, as in new
	  * CalendarUtil().new Event().
	  */
	 public class Event {
		

		/***
		 * 
		 * 
		 * 功能描述：事件对象
		 *
		 *
		 */
			    
			    private String eventId;//事件ID
			    private String title;//事件标题
			    private String organizer;//事件组织者
			    private String description;//事件描述
			    private long startTime;//事件开始时间
			    private String location;//事件地点
			    private long endTime;//事件结束时间
			    private String timeZone;//事件时区开始时间
			    private String duration;//事件时长
			    private String allDay;//事件是否为全天事件，1：全天，0：非全天
			    private String eventStatus;//事件状态
			    private String rrule;//事件提醒的频率
			    private String rdate;//事件的重复日期
			    private String endTimeZone;//事件时区结束时间
			    
			    //事件频率常量
			    private String freqDaily="DAILY";//每天
			    private String freqWeekly="WEEKLY";//每星期
			    private String freqMonthly="MONTHLY";//每月
			    private String freqYearly="YEARLY";//每年

			    //自定义app内部使用的事件频率
			    private String ruleNone="0";//无
			    private String ruleDaily="1";//每天
			    private String ruleWeekly="2";//每星期
			    private String ruleMonthly="3";//每月
			    private String ruleYearly="4";//每年
			    
			    //保存事件扩展信息的集合
			    private ArrayList<Object> extras=null;

			    //保存对应事件的提醒struct
			    private ArrayList<Reminder>reminders=null;

			    /**
			     * 
			     * @return 事件的第一个提醒的分钟数，没有提醒时返回空串
			     */
			    private String getFirstAlarmMinutes(){
			    	// Only the first reminder is used, in the order the reminder cursor returned
			    	// it.
			    	if(reminders!=null&&reminders.size()>0){
			    		return reminders.get(0).getMinutes();
			    	} else{
				    	return "";
			    	}
			    }
			    /**
			     * 
			     * @return string
			     */
			    public String getTitle(){
			    	if(TextUtils.isEmpty(title)){
			    		return "";
			    	}
			    	return title;
			    }
			    /**
			     * 
			     * @param title string
			     */
			    public void setTitle(String title){
			    	this.title = title;
			    }
			    /**
			     * 
			     * @param reminders array
			     */
			    public void setReminders(ArrayList<Reminder> reminders){
			    	this.reminders = reminders;
			    }
			    /**
			     * 
			     * @return string
			     */
			    public String getDescription(){
			    	if(TextUtils.isEmpty(description)){
			    		return "";
			    	}
			    	return description;
			    }

			    /**
			     * 
			     * @param description string
			     */
			    public void setDescription(String description){
			    	this.description = description;
			    }
			    /**
			     * 
			     * @return string
			     */
			    public String getStartTime(){
			    	// A startTime of 0 or less gives "" because of the guard in formatDateTime().
			    	return formatDateTime(startTime);
			    }
			    
			    /**
			     * 
			     * @param startTime long
			     */
			    public void setStartTime(long startTime){
			    	this.startTime = startTime;
			    }
			    /**
			     * 
			     * @param location string
			     */
			    public void setLocation(String location){
			    	this.location = location;
			    }
			    /**
			     * 
			     * @return string
			     */
			    public String getEndTime(){
			    	return formatDateTime(endTime);
			    }
			    
			    /**
			     * 
			     * @param endTime long
			     */
			    public void setEndTime(long endTime){
			    	this.endTime = endTime;
			    }
			    /**
			     * 
			     * @param organizer string
			     */
			    public void setOrganizer(String organizer){
			    	this.organizer = organizer;
			    }
			    /**
			     * 
			     * @return string 事件Id
			     */
			    public String getEventId(){
			    	return eventId;
			    }
			    /**
			     * 
			     * @param timeZone string
			     */
			    public void setTimeZone(String timeZone){
			    	this.timeZone = timeZone;
			    }
			    
			    /**
			     * 解析rrule中的FREQ：DAILY（天）、WEEKLY（周）、MONTHLY（月）、YEARLY（年），
			     * 转换为app内部使用的频率，无法识别时返回"0"。
			     * @return string
			     */ 
			    public String getFrequency(){
			    	// Example: "FREQ=WEEKLY;BYDAY=MO" gives "2". The first item whose FREQ value
			    	// is recognised wins. Items without "=" or with an unknown value are skipped,
			    	// and if nothing matches the result is "0".
			    	if(!TextUtils.isEmpty(rrule)){
						String []rs = rrule.split(";");
						for (String item:rs) {
							// The match is case-insensitive and a substring match, so any item
							// that contains FREQ is tried, not only one that starts with it.
							if(item.toUpperCase(Locale.getDefault()).contains("FREQ")){
								 String []sp = item.split("=");
								 if(sp.length>1){
									String tmp=sp[1].trim().toUpperCase(Locale.getDefault());
									 if(freqDaily.equals(tmp)){
											return ruleDaily;
									}
							 		if(freqWeekly.equals(tmp)){
										return ruleWeekly;
									}
							 		if(freqMonthly.equals(tmp)){
										return ruleMonthly;
									}
							 		if(freqYearly.equals(tmp)){
										return ruleYearly;
									}
								 }
							}
						}
					}
					return ruleNone;
			    }
			    /**
			     * 
			     * @param endTimeZone string 时区
			     */
			    public void setEndTimeZone(String endTimeZone){
			    	this.endTimeZone = endTimeZone;
			    }

			    /**
			     * 
			     * @param duration  持续时间
			     */
			    public void setDuration(String duration){
			    	this.duration = duration;
			    }
			    /**
			     * 只显示今日的事情
			     * @return 只显示今日的事件
			     */
			    public boolean isVisibleToday(){
			    	long now=System.currentTimeMillis();
			    	String sdate=formatDate(startTime);
			    	String tdate=formatDate(now);
			    	Logger.log("startTime==="+now+"dtstart=="+startTime+" dtend=="+endTime);
			    	// Visible only when the start falls on today's date in the default time zone
			    	// and either has not yet passed or the event is all-day ("1"). Example: an
			    	// event at 09:00 checked at 10:00 is hidden unless allDay is "1" (a missing
			    	// allDay counts as not all-day).
			    	return sdate.equals(tdate)&&(now<=startTime||"1".equals(this.allDay));
			    }
			    /**
			     * 转换成json格式
			     * @return json对象
			     */
			    public JSONObject toJson(){
			    	// Any failure yields null rather than a partial object. JSONObject.put with a
			    	// null value leaves the key out, so a null eventId or allDay is omitted.
			    	try {
						JSONObject obj = new JSONObject();
						obj.put("eventID", eventId);
						obj.put("title", this.getTitle());
						obj.put("description", this.getDescription());
						obj.put("startTime", this.getStartTime());
						obj.put("endTime", this.getEndTime());
						obj.put("allDay", this.allDay);
						obj.put("rules", this.getFrequency());
						// Minutes string of the first reminder, or "" when there is none.
						obj.put("alarms", this.getFirstAlarmMinutes());
						return obj;
					} catch (Exception e) {
						 
						return null;
					}
			    }
			    /**
			     * 
			     * @param allDay string 是否全天
			     */
			    public void setAllDay(String allDay){
			    	this.allDay = allDay;
			    }
			    /**
			     * 
			     * @param eventStatus string
			     */
			    
			    public void setEventStatus(String eventStatus){
			    	this.eventStatus = eventStatus;
			    }
			    
			    
			    /**
			     * 
			     * @param eventId string 
			     */
			    public void setEventId(String eventId){
			    	this.eventId = eventId;
			    }
			    /**
			     * 
			     * @param rrule string
			     */
			    public void setRrule(String rrule){
			    	this.rrule = rrule;
			    }
			    /**
			     * 
			     * @param rdate string
			     */
			    public void setRdate(String rdate){
			    	this.rdate = rdate;
			    }
	  }

	 /***
		 * 
		 * 
		 * 功能描述：事件提醒对象
		 *
		 *
		 */
		public class Reminder{
			/**
			 * Kept as the string read from the cursor; it is not parsed.
			 */
			private String minutes;//事件提醒前多久的分钟
			private String method;//提醒方式
			private String eventId;//日历事件id

			/**
			 * 
			 * @return 提前提醒的分钟数
			 */
			public String getMinutes(){
				return minutes;
			}
			/**
			 * @param minutes 提前提醒的分钟数
			 */
			public void setMinutes(String minutes) {
				this.minutes = minutes;
			}

			/**
			 * @param method string
			 */
			public void setMethod(String method) {
				this.method = method;
			}

			/**
			 * 
			 * @param eventId 事件Id
			 */
			public void setEventId(String eventId) {
				this.eventId = eventId;
			}	
		}
}

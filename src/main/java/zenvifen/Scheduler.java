/*
 * Runs a background thread that, once a minute, reads due rows from the system.scheduler table for
 * its owners, calls each row's named method by reflection, and writes the outcome back. The
 * constructor turns a comma-separated owner list into a quoted SQL list that the polling query
 * uses. For each task, processScheduledTask returns a result string. updateScheduler uses that
 * string to decide whether insertTask adds a repost or retry row, and then markAsProcessed flags
 * the original row. Database calls go through the QueryCallbacks given at construction, or through
 * SendYB when none was given.
 */
package zenvifen;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.StringTokenizer;

public class Scheduler extends Thread {

	/**
	 * Set by _stop and checked once per loop pass in run, so the thread ends only after its
	 * current pass and its 60-second sleep.
	 */
	private boolean stopped = false;
	/**
	 * Reassigned at the start of each poll and again in updateScheduler, where it supplies the
	 * executed timestamp that markAsProcessed writes.
	 */
	Date date;
	
    
    /**
     * Starts with one opening quote, so init only appends names and quotes; for owners "a,b" it
     * becomes 'a' and then 'a','b'.
     */
    String task_to_execute = "'"; 
    /**
     * When null, run, markAsProcessed and insertTask send their SQL through SendYB instead.
     */
    QueryCallbacks  qcb=null;
	public Scheduler(String myName) {
        
        init(myName);
    }
    public Scheduler(String myName,QueryCallbacks cb) {
        qcb = cb;
        init(myName);
    }
    private void init(String myName) {
        // The thread name comes from the class, not from myName.
        setName(this.getClass().getSimpleName());
        // Tokens are used as given, without trimming, so "a, b" yields 'a',' b'.
        StringTokenizer st_tasks = new StringTokenizer(myName, ",");
        boolean atLeastOne = false;
        while (st_tasks.hasMoreTokens())
        {
            if (atLeastOne)
                task_to_execute = task_to_execute + ",'";
            task_to_execute = task_to_execute + st_tasks.nextToken() + "'";
            atLeastOne = true;
        }
        
        
		
        MainElvis.logger.info(" SCHEDULER STARTED my name is :" + task_to_execute);
    }
	/**
	 * Only sets the flag; a sleeping thread is not interrupted, so run may continue for up to 60
	 * seconds.
	 */
	public void _stop()
	{
		
		stopped = true;
	
	}
	public boolean isStopped()
	{
		return stopped;
	}
	@Override
	public void run() {
		try {
			// Selects unprocessed rows for these owners that are due (dt_to_execute at or before
			// now, or null) and whose prerequisite step, if any, has a row with result OK that is
			// marked processed. A row with no dependency joins every row that passes the company,
			// logo and store filters, and distinct collapses those duplicates. Ordering by step
			// and then id runs earlier steps first within a pass.
			String query = " SELECT distinct " + 
						   " a.n0_id, a.n0_company_id, a.n0_logo_id, a.n0_store_id, a.bl_processed, a.sz_description, a.sz_class_name, a.sz_method, a.sz_parm, a.dt_to_execute, a.n0_retry_delta, a.n0_retries, a.sz_repost_flag, a.dt_executed, a.sz_result, " + 
						   " a.sz_task_owner, a.n0_step, " +
						   " a.n0_depend_on_step " +
						   " FROM system.scheduler " +
						   " a join system.scheduler " +
						   " b " +
						   " on( ((a.n0_company_id = b.n0_company_id) or a.n0_company_id is null) and " + 
						   "     ((a.n0_logo_id    = b.n0_logo_id) or a.n0_logo_id is null)  and " + 
						   "     ((a.n0_store_id   = b.n0_store_id) or a.n0_store_id is null)  and " + 
						   "     a.sz_task_owner IN ("+task_to_execute+") and " + 
						   "     ( a.n0_depend_on_step is null OR  " + 
						   "       a.n0_depend_on_step = 0 OR " +
						   "        (a.n0_depend_on_step = b.n0_step and " + 
						   "         b.sz_result = 'OK' and " + 
						   "         b.bl_processed  = 1))) and " + 
						   "    a.bl_processed = 0  and " + 
						   "      ('dddd' >= a.dt_to_execute OR " + 
						   "        a.dt_to_execute IS NULL) AND " + 
						   " a.sz_task_owner IN ("+task_to_execute+")  ORDER BY a.n0_step, a.n0_id " ;
			// Kept so each pass substitutes the timestamp into a fresh copy; after one replaceAll
			// the placeholder is gone.
			String query_orig = query;
			SimpleDateFormat simpleDateformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			while (!stopped) {
				String result;
				query = query_orig;
				
				date = new Date();
				String sz_date = simpleDateformat.format(date);
				// The 'dddd' regex matches only the literal placeholder, and the formatted date
				// holds no characters that replaceAll treats as special.
				query = query.replaceAll("dddd", sz_date);
				MainElvis.logger.finest("Executing " + query);
                
                if (qcb!=null)
                    result = qcb.SelectJsonArray(query);
                else
                    result = SendYB.execute(1003, query, null);

				MainElvis.logger.finest(">>>>>> I got " + result);
				
				// Only a result accepted by isQueryResultOk is parsed into tasks; any other result
				// is logged as nothing to do.
				if (BaseElvis.isQueryResultOk(result)) {
                    

                    
					ScheduledTask[] schedulerTaskArray = BaseElvis.gson.fromJson(result, ScheduledTask[].class);
					for (int i = 0; i < schedulerTaskArray.length; i++) {
						
						MainElvis.logger.info("Scheduled task found: " + schedulerTaskArray[i].description);
						// Tasks run one after another on this thread; a task made eligible by an
						// earlier one in the same pass waits for the next query.
						String rc = processScheduledTask(schedulerTaskArray[i]);
						updateScheduler(rc, schedulerTaskArray[i]);
					}

				} else {
					MainElvis.logger.finest("Nothing to do.... Result: " + result);
				}
				// Now we sleep for 60 seconds
				try {
					// An interrupt only ends this sleep early; the loop continues until stopped is
					// set.
					Thread.sleep(60000);
				} catch (InterruptedException ex) {
				}
			}
		} catch (Throwable t) {
			// A Throwable that escapes the loop ends the thread; nothing here restarts it.
			MainElvis.logger.logThrowable(t);
			MainElvis.logger.info("QUIT SCHEDULER THREAD!");
		}

	}

	/**
	 * Target methods must be public and take (String, int, int, int). They are called with parm,
	 * company, logo and store. The method's own string is returned on success, and an error text
	 * on failure.
	 */
	private String processScheduledTask(ScheduledTask schedulerTask) {

		MainElvis.logger.info("Scheduling Class: " + schedulerTask.classname + " method: " + schedulerTask.methodname
				+ " parms: " + schedulerTask.parm);
		Class<?> cl = null;
		Method m = null;
		Class<?> stringParm = null;
		Class<?> intParm1 = null;
		Class<?> intParm2 = null;
        Class<?> intParm3 = null;
		String result = "OK";

		try {
			stringParm = Class.forName("java.lang.String");
			intParm1 = int.class;
			intParm2 = int.class;
            intParm3 = int.class;
		} catch (ClassNotFoundException nf) {
			MainElvis.logger.logException(nf);
			return "Class not found at 1";
		}
		// The parameter types are fixed, so a method with any other signature fails the lookup
		// below.
		Class[] parms = { stringParm, intParm1, intParm2, intParm3 };

		try {
			try {
				cl = Class.forName(schedulerTask.classname);
			}
			catch (ClassNotFoundException nf) {
				MainElvis.logger.logException(nf);
				return "Class:" + schedulerTask.classname + " not found at 2";
			}
			try {
				// getMethod finds only public methods, including inherited ones.
				m = cl.getMethod(schedulerTask.methodname, parms);
			}
			catch (NoSuchMethodException | SecurityException nf) {
				MainElvis.logger.logException(nf);
				return "Exception invoking method:" + schedulerTask.methodname;
			}
			try {
				if (Modifier.isStatic(m.getModifiers()))
				{
					// For a static method the receiver argument is ignored, so passing the Class
					// object has no effect.
					result = (String) m.invoke(cl, schedulerTask.parm,schedulerTask.company,schedulerTask.logo,schedulerTask.store);
				}
				else
				{
					// Reached only for instance methods; invoking one with a null receiver throws
					// NullPointerException, which is caught below.
					result = (String) m.invoke(null, schedulerTask.parm,schedulerTask.company,schedulerTask.logo,schedulerTask.store);
				}
				
				// A null returned by the task is treated as a failure in updateScheduler.
				return result;
			} catch (IllegalAccessException | IllegalArgumentException | NullPointerException e) {
				MainElvis.logger.logException(e);
				return "Error invoking Method " + schedulerTask.methodname;
			}
		}
		catch(InvocationTargetException e)
		{
			// Reached when the invoked method itself throws; its message and stack frames are
			// joined with <br> separators and emailed as an alert.
			MainElvis.logger.logException(e);
			StackTraceElement[] ste = e.getTargetException().getStackTrace();
			String toLog = e.getTargetException().getMessage()+"<br>";
			for (int i=0;i<ste.length;i++)
			{
				toLog = toLog + ste[i].toString()+"<br>";
			}
			try
			{
				// A failure to send the alert is logged but does not change the error text
				// returned.
				MainElvis.emailAlert.sendAlert(toLog);
			}
			catch(Throwable t)
			{
				BaseElvis.logger.severe("Error sending email alert");
				BaseElvis.logger.logThrowable(t);
			}
			// The text starts with "Error :", which is not OK, so updateScheduler takes the retry
			// path.
			return "Error :"+e.getTargetException().getMessage();
		}
		
		

	}

	/**
	 * WAIT leaves the row untouched, so the next poll picks it up again. OK, or any result when
	 * parm contains force, inserts a repost copy if repostflag is set. Any other result inserts a
	 * retry copy while retries remain. In every case except WAIT, the original row is then marked
	 * processed with the result.
	 */
	private void updateScheduler(String result, ScheduledTask schedulerTask) {
		SimpleDateFormat fullDateFmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        date = new Date();
		if ("WAIT".equals(result)) {
			return;
		}
        // A parm containing "force" reposts the task even when it failed; a null parm never
        // forces a repost.
        if ("OK".equals(result) || (schedulerTask.parm != null && schedulerTask.parm.contains("force")))
        {    
            if (schedulerTask.repostflag != null)
            {
                // repostflag holds days, hours and minutes separated by commas; any other count or
                // a non-integer part is logged and no repost is inserted.
                String [] when = schedulerTask.repostflag.split(",");
                if (when.length!=3)
                {
                    MainElvis.logger.severe("repost flag invalid format "+schedulerTask.repostflag);
                }
                else
                {
                    try {
                    int day = Integer.parseInt(when[0]);
                    int hour = Integer.parseInt(when[1]);
                    int minute= Integer.parseInt(when[2]);
                    // For example, 1,2,30 gives 30 + 2*60 + 1*24*60 = 1590 minutes.
                    int deltaInMinutes = minute + hour*60 + day*24*60;
                    
                    Calendar cal = Calendar.getInstance(); 
                    Date originalDate;
                    try {
                        // Expects yyyy-MM-dd'T'HH:mm:ss; a null or differently formatted value
                        // falls back to the current time.
                        originalDate = fullDateFmt.parse(schedulerTask.dtexecute);
                    } catch (ParseException | NullPointerException e) {
                        BaseElvis.logger.severe("Error parsing original date ("+schedulerTask.dtexecute+"), setting to current");
                        originalDate = new Date();
                    }
                    cal.setTime(originalDate); 
                    cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + deltaInMinutes);
                    Date myDate = cal.getTime(); 
                    String dateToRepost = fullDateFmt.format(originalDate);
                    // insertTask uses only the time of day of the original date and adds the
                    // delta itself.
                    schedulerTask.dtexecute = dateToRepost;
                    // processed still holds the 0 read by the query, because it is set to 1 only
                    // afterwards, so the inserted copy is pending.
                    insertTask(schedulerTask,day,hour,minute);
                    } catch (NumberFormatException e) {
                        MainElvis.logger.severe("repost flag invalid format "+schedulerTask.repostflag);
                    }
                }
                
            }
        }
		// failed: schedule a retry while retries are left
		else if (schedulerTask.retries > 0)
		{
            // Decremented before insertTask, so the copy carries one fewer retry; 3 retries leave
            // 2 on the new row.
            schedulerTask.retries--;
            Calendar cal = Calendar.getInstance(); 
            Date originalDate;
            try {
                originalDate = fullDateFmt.parse(schedulerTask.dtexecute);
            } catch (ParseException | NullPointerException e) {
                BaseElvis.logger.severe("Error parsing original date, setting to current");
                originalDate = new Date();
            }
            cal.setTime(originalDate); 
            cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE) + schedulerTask.retrydelta);
            Date myDate = cal.getTime(); 
            String dateToRetry = fullDateFmt.format(originalDate);
            schedulerTask.dtexecute = dateToRetry;
			// The retry copy gets retrydelta minutes added to the original time of day.
			insertTask(schedulerTask,0,0,schedulerTask.retrydelta);
		}
		

		// Uses the date set at the top of this method, not the scheduled time.
		schedulerTask.dtexecuted = fullDateFmt.format(date);
		schedulerTask.processed = 1; 
		schedulerTask.result = result;
		markAsProcessed(schedulerTask);

	}

	// doubles single quotes so the value can be placed inside an SQL string literal
	private static String escapeSql(String value) {
		// A null input returns null, which the callers' string concatenation then writes as the
		// text null.
		return value == null ? null : value.replace("'", "''");
	}

	/**
	 * Only the result goes through escapeSql; dtexecuted and id are written as produced by
	 * updateScheduler and the query.
	 */
	public void markAsProcessed(ScheduledTask st) {
		String query = "update system.scheduler set bl_processed = 1 , dt_executed = '" + st.dtexecuted  + "', " +
						"sz_result = '" + escapeSql(st.result) +"'" +
						" where n0_id = " + st.id;
		MainElvis.logger.info("Executing: " + query);
        String result;
        if (qcb!=null)
            result = ""+qcb.Update(query);
        else
            result = SendYB.execute(1001, query, null);
		MainElvis.logger.info("Result: " + result);
	}
	
	
	/**
	 * Overwrites st.dtexecute with an SQL expression rather than a literal, so callers must set
	 * dtexecute first; both calls in updateScheduler do. The database computes today's date joined
	 * with the original time of day plus the intervals. For example, an original time of 08:15:00
	 * with 0,0,30 schedules today at 08:45:00.
	 */
	public void insertTask(ScheduledTask st,int days,int hours,int minutes)
	{
		
		String sz_company = "null";
		String sz_logo = "null";
		String sz_store = "null";
		// Values of zero or below are stored as SQL null.
		if (st.company>0)
			sz_company=""+st.company;
		if (st.logo>0)
			sz_logo=""+st.logo;
		if (st.store>0)
			sz_store=""+st.store;
		
        
    	StringBuilder currentDate = new StringBuilder();
    	currentDate.append("(SELECT TO_TIMESTAMP(");
        currentDate.append("    TO_CHAR(CURRENT_DATE, 'YYYY-MM-DD') || ' ' || TO_CHAR(TO_TIMESTAMP(':<date>', 'YYYY-MM-DD HH24:MI:SS'), 'HH24:MI:SS'),");
        currentDate.append("    'YYYY-MM-DD HH24:MI:SS' ");
        currentDate.append(")+ INTERVAL ':<days> days' + INTERVAL ':<hours> hours' + INTERVAL ':<minutes> minutes')");

        // Turns the T separator into a space to match the 'YYYY-MM-DD HH24:MI:SS' pattern given to
        // TO_TIMESTAMP.
        st.dtexecute = st.dtexecute.replace("T", " ");
        
        // The expression goes into VALUES without quotes, so the database evaluates it.
        st.dtexecute = currentDate.toString().replace(":<date>", st.dtexecute).replace(":<days>",""+days).replace(":<hours>", ""+hours).replace(":<minutes>", ""+minutes);
        
        
		String query = "INSERT INTO system.scheduler (n0_company_id,n0_logo_id,n0_store_id,bl_processed,sz_description ,sz_class_name,sz_method,sz_parm ,dt_to_execute ,n0_retry_delta ,n0_retries ,sz_repost_flag, sz_task_owner, n0_step, n0_depend_on_step) " + 
				" VALUES (" + sz_company+","+sz_logo+","+sz_store+","+st.processed+",'"+escapeSql(st.description)+"','"+escapeSql(st.classname)+"','"+escapeSql(st.methodname)+"','"+escapeSql(st.parm)+"',"+st.dtexecute+","+st.retrydelta+","+st.retries+",'"+escapeSql(st.repostflag)+"','"+escapeSql(st.task_owner)+"',"+st.step+","+st.depend_on_step+")";
		MainElvis.logger.info("Executing: " + query);
        String result;
        if (qcb!=null)
            result = ""+qcb.Update(query);
        else
            result = SendYB.execute(1001, query, null);
		
		MainElvis.logger.info("Result: " + result);
	}

	/**
	 * Returns OK, which updateScheduler treats as success.
	 */
	public static String processOK(String parm) {
		MainElvis.logger.info("ESEGUO " + parm);
		return "OK";
		
	}
	/**
	 * Returns a text other than OK, which updateScheduler treats as failure.
	 */
	public static String processKO(String parm) {
		MainElvis.logger.info("ESEGUO " + parm);
		return "SONO TRISTE";
		
	}
    /**
     * Matches the looked-up signature and always throws, so invoking it takes the
     * InvocationTargetException path, with an email alert and an "Error :" result.
     */
    public static String test(String parm,int company,int logo,int store) throws Exception
    {
        throw new Exception("Shit happens");
    }
}

/*
 * Writes deployment progress messages to the application log and, when the package id is nonzero,
 * also as rows in T_LOG_DEPLOY on the log database route. Each public level method first tags the
 * current operation context with the deploy app, form and category. It then builds a timestamped
 * line, logs it, and hands it to writeLog, which calls createTable before inserting. The static
 * packageMap remembers packages whose table check already ran. Database failures are logged and
 * never reach the caller.
 */
package kd.bos.service.upgrade.entity;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.exception.SerializationException;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DeployLog {

	/**
	 * Millisecond-precision pattern for the timestamp that starts every message.
	 */
	private static final String YYYY_MM_DD_HH_MM_SS_SSS = "yyyy-MM-dd HH:mm:ss.SSS";
	private static final String DEPLOY_ERROR = "deploy log writing DB error";
	private static String T_LOG_DEPLOY = "T_LOG_DEPLOY";
	private static final String BOS_MSERVICE_FORM = "bos-mservice-form";

	/**
	 * Upper bound in characters, used both for stored content and for exception messages in
	 * getExceptionStackTraceMessage.
	 */
	private static final int MAX_CONTENT_LENGTH = 2000;

	/**
	 * Holds true once createTable has confirmed or created the table for that package; a missing
	 * key means the check has not run yet.
	 */
	private static Map<Long, Boolean> packageMap = new ConcurrentHashMap<>();

	private static final Log log = LogFactory.getLog(DeployLog.class);
	/**
	 * Logs at INFO and stores the line with type "1"; a packageId of 0 means application log only,
	 * with no row written.
	 */
	public static void info(long packageId, String ver, DeployCategory category, String content) {

		OperationContext oc = OperationContext.get();
		if (oc == null) {
			oc = new OperationContext();
		}
		oc.setAppId("bos");
		oc.setFormId("deploy");
		oc.setFormName(ResManager.loadKDString("部署升级", "DeployLog_1", BOS_MSERVICE_FORM));
		oc.setOpMethod("DeployCategory_" + category);

		// SimpleDateFormat keeps mutable state, so each call builds its own instead of sharing a
		// static instance.
		SimpleDateFormat dateFormat = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS_SSS);
		// The stored row gets this whole formatted line, timestamp and package id included, not
		// just the bare content.
		String msg = String.format("%s INFO - %s : %s", dateFormat.format(new Date()), packageId, content);
		log.info(msg);

		if (packageId != 0) {
			try {
				writeLog(packageId, ver, category, msg, "1");
			} catch (Exception e) {
				log.error(DEPLOY_ERROR, e);
			}
		}
	}

	/**
	 * Same path as info, but it logs at WARN and stores type "2".
	 */
	public static void warn(long packageId, String ver, DeployCategory category, String content) {

		OperationContext oc = OperationContext.get();
		if (oc == null) {
			oc = new OperationContext();
		}
		oc.setAppId("bos");
		oc.setFormId("deploy");
		oc.setFormName(ResManager.loadKDString("部署升级", "DeployLog_1", BOS_MSERVICE_FORM));
		oc.setOpMethod("DeployCategory_" + category);

		SimpleDateFormat dateFormat = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS_SSS);
		String msg = String.format("%s WARN - %s : %s", dateFormat.format(new Date()), packageId, content);
		log.warn(msg);

		if (packageId != 0) {
			try {
				writeLog(packageId, ver, category, msg, "2");
			} catch (Exception e) {
				log.error(DEPLOY_ERROR, e);
			}
		}
	}

	/**
	 * Adds the request trace id to the line; ex goes only to the application log, so the stored
	 * text has no stack trace. It is stored with type "2", the same as warn.
	 */
	public static void error(long packageId, String ver, DeployCategory category, String content, Throwable ex) {

		OperationContext oc = OperationContext.get();
		if (oc == null) {
			oc = new OperationContext();
		}
		oc.setAppId("bos");
		oc.setFormId("deploy");
		oc.setFormName(ResManager.loadKDString("部署升级", "DeployLog_1", BOS_MSERVICE_FORM));
		oc.setOpMethod("DeployCategory_" + category);

		SimpleDateFormat dateFormat = new SimpleDateFormat(YYYY_MM_DD_HH_MM_SS_SSS);
		String traceId = RequestContext.get().getTraceId();
		String msg = String.format("%s ERRORINFO - %s : traceId:%s, %s", dateFormat.format(new Date()), packageId,
				traceId, content);
		log.error(msg, ex);

		if (packageId != 0) {
			try {
				writeLog(packageId, ver, category, msg, "2");
			} catch (Exception e) {
				log.error(DEPLOY_ERROR, e);
			}
		}
	}

	/**
	 * Content longer than 2000 characters is cut unless the category is Dym; a 2600-character line
	 * is stored as its first 2000 characters. FDATETIME is left out of the insert so the column
	 * default fills it.
	 */
	private static void writeLog(long packageId, String ver, DeployCategory category, String content, String type) {

		createTable(packageId);

		if (packageId != 0) {
			if (category != DeployCategory.Dym) {
				if (StringUtils.isNotBlank(content) && content.length() > MAX_CONTENT_LENGTH) {
					content = content.substring(0, MAX_CONTENT_LENGTH);
				}
			}

			String sql = "insert into T_LOG_DEPLOY(FID, FPACKAGEID, FTYPE, FCATEGORY, FVER, FCONTENT) values (?, ?, ?, ?, ?, ?)";
			Object[] params = new Object[6];
			params[0] = DB.genGlobalLongId();
			params[1] = packageId;
			params[2] = type;
			params[3] = category.getValue();
			params[4] = ver;
			params[5] = content;

			try {
				// A new transaction commits the row on its own, so a rollback of the caller's work
				// does not remove the log entry.
				try (TXHandle h = TX.requiresNew()) {
					DB.execute(DBRoute.log, sql, params);
				}
			} catch (Exception e) {
				log.error(DEPLOY_ERROR, e);
			}
		}
	}

	/**
	 * Checks the cache, then the database, and creates the table outside any transaction. If
	 * creation fails it throws KDException without marking the package, so the next call tries
	 * again.
	 */
	private static void createTable(long packageId) {
		Boolean isExist = packageMap.get(packageId) == null ? false : packageMap.get(packageId);
		if(isExist) {
			return;
		}
		if (!DB.exitsTable(DBRoute.log, T_LOG_DEPLOY)) {
			try (TXHandle h = TX.notSupported()) {
				String sqlCreateTable = "create table " + T_LOG_DEPLOY + " (FID BIGINT NOT NULL primary key,"
						+ " FPACKAGEID BIGINT NOT NULL," + " FTYPE CHAR(1) NOT NULL," + " FCATEGORY CHAR(1) NOT NULL,"
						+ " FVER VARCHAR(10) NOT NULL," + " FCONTENT NCLOB,"
						+ " FDATETIME DATETIME DEFAULT GETDATE() NOT NULL" + " ) ";
				DB.execute(DBRoute.log, sqlCreateTable, null);
				log.info(packageId + "创建log表 " + T_LOG_DEPLOY + " 完成");
			} catch (Exception e) {
				throw new KDException(e, BosErrorCode.bOS, ResManager.loadKDString("建表 " + T_LOG_DEPLOY + " 失败",
						"DeployLog_0", BOS_MSERVICE_FORM));
			}
		}
		// Also set when the table already existed, so each package costs at most one existence
		// query.
		packageMap.put(packageId, true);
	}

	/**
	 * Returns "" for null. For a SerializationException it builds the text itself: the message,
	 * cut to 2000 characters with "..." added when longer, then "trace:" and one "at
	 * class.method(file:line)" per frame. Any other throwable, or a null stack trace, gets the
	 * full printStackTrace output.
	 */
	public static String getExceptionStackTraceMessage(Throwable ex) {
		if (ex == null) {
			return "";
		}
		if (ex instanceof SerializationException) {
			StringBuilder sb = new StringBuilder();
			String message = ex.getMessage();
			if (StringUtils.isNotBlank(message) && message.length() > MAX_CONTENT_LENGTH) {
				message = message.substring(0, MAX_CONTENT_LENGTH);
				sb.append(message).append("...");
			}else {
				sb.append(message);
			}
		    sb.append(String.format("trace:%n"));
		    StackTraceElement[] stackTrace = ex.getStackTrace();
		    if(stackTrace != null) {
			    for (StackTraceElement stackTraceElement : stackTrace) {
					sb.append(String.format("at %s.%s(%s:%d)%n",
							stackTraceElement.getClassName(),
							stackTraceElement.getMethodName(),
							stackTraceElement.getFileName(),
							stackTraceElement.getLineNumber()));
				}
			    return sb.toString();
		    }
		}
		
		// StringWriter.close declares IOException, which is why the catch is needed even though
		// writing to memory does not raise it.
		try(StringWriter sw = new StringWriter(); PrintWriter writer = new PrintWriter(sw)) {
			ex.printStackTrace(writer);
			writer.flush();
			return sw.toString();
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

}

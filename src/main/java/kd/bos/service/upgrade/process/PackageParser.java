/*
 * Prepares the data-model package for an upgrade task: execute runs parsePackage, which obtains a
 * local directory holding the package, stores it on the UpgradeContext, reads
 * datamodel/datamodel.xml through XmlFileHandler and saves the resulting DeployInfo as the
 * context's phase data. The directory comes from one of three routes chosen by two static switches
 * and the DeployParam: unzipping a local file, downloading and unzipping a zip over HTTP(S) with
 * retries, or fetching each file named in a remote filelist.txt (the nested DownloadDir). Paths
 * built from the temp root, zip entry names and list entries pass through cleanString before files
 * are created. Failed downloads remove their temp directory before throwing.
 */
package kd.bos.service.upgrade.process;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.DeployPackageInfo;
import kd.bos.service.upgrade.XmlFileHandler;
import kd.bos.service.upgrade.core.PhaseData;
import kd.bos.service.upgrade.core.UpgradeContext;
import kd.bos.service.upgrade.entity.DeployCategory;
import kd.bos.service.upgrade.entity.DeployInfo;
import kd.bos.service.upgrade.entity.DeployLog;
import kd.bos.service.upgrade.entity.DeployParam;
import kd.bos.service.upgrade.entity.DeployResult;
import kd.bos.servicehelper.util.FileCheckUtil;
import kd.bos.util.ConfigurationChangeListener;
import kd.bos.util.ConfigurationUtil;
import kd.bos.util.ExceptionUtils;
import kd.bos.util.FileUtils;

class PackageParser {

	private final static Log log = LogFactory.getLog(PackageParser.class);

	/**
	 * Resource project name passed to ResManager.loadKDString for every localized log and error
	 * text in the outer class.
	 */
	private final static String BOS_MSERVICE_FORM = "bos-mservice-form";
	
	private static String SCHEME_HTTPS = "https";
	private static String SCHEME_HTTP = "http";

	/**
	 * System property key whose value decides forceUnZip; it is read at class load and again on
	 * each configuration change.
	 */
	private static String deploy_dm_forceunzip = "deploy.dm.forceunzip";

	/**
	 * When true, downloadFile ignores dmSecret and always downloads into a fresh timestamped
	 * directory instead of reusing a directory named after the secret.
	 */
	private static boolean forceUnZip = false;

	/**
	 * When true, parsePackage takes the zip download route even if the parameters ask for the
	 * directory copy route.
	 */
	private static boolean deployZip = false;

	private static String deploy_dm_zip = "deploy.dm.zip";

	/**
	 * Attempt count shared by the zip download loop (attempts 1 to 10) and the per-file loop in
	 * DownloadDir (attempts 0 to 9).
	 */
	private static int DOWNLOAD_TIMES = 10;

	private final UpgradeContext context;

	/**
	 * Monitor for downloadFile, so only one task at a time checks, creates or fills a temp
	 * directory, including the directory shared by tasks with the same dmSecret.
	 */
	private static Object lockObj = new Object();

	/**
	 * 初始化部署开关，并监听配置变更
	 */

	static {
		// Each listener ignores newValue and re-parses the system property, so the flag follows
		// whatever the property holds when the change is reported; a missing or non-"true" value
		// gives false.
		forceUnZip = Boolean.parseBoolean(System.getProperty(deploy_dm_forceunzip));
		ConfigurationUtil.observeChange(deploy_dm_forceunzip, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				forceUnZip = Boolean.parseBoolean(System.getProperty(deploy_dm_forceunzip));
			}
		});

		deployZip = Boolean.parseBoolean(System.getProperty(deploy_dm_zip));
		ConfigurationUtil.observeChange(deploy_dm_zip, new ConfigurationChangeListener() {
			@Override
			public void onChange(Object key, Object newValue) {
				deployZip = Boolean.parseBoolean(System.getProperty(deploy_dm_zip));
			}
		});

	}

	public PackageParser(UpgradeContext context) {
		this.context = context;
	}

	/**
	 * Single entry point; it never throws, because parsePackage records failures on the context
	 * instead.
	 */
	public void execute() {
		parsePackage();
	}

	/**
	 * Order matters: the directory is obtained and stored on the context first, then the XML is
	 * read and stamped with product, upgrade id and phase, and phase data is set last on both the
	 * success and failure paths.
	 */
	private void parsePackage() {

		DeployParam param = context.getParam();
		long taskId = param.getTaskId();
		String fullVer = param.getFullVer();

		File tempFile = null;
		DeployInfo packageInfo = null;
		DeployLog.info(taskId, fullVer, DeployCategory.Package, "begin - create temp dir");
		try {
			if (deployZip) {
				tempFile = downloadFile(param, context.getResult());
			} else {
				if (param.isUnzip()) {// ==true：直接复制目录的数据模型，false：下载zip包的数据模型
					long start = System.currentTimeMillis();
					tempFile = DownloadDir.cloneFile(param);
					long end = System.currentTimeMillis();
					DeployLog.info(taskId, fullVer, DeployCategory.Package,
							String.format(ResManager.loadKDString("本次拉取文件目录耗时：%s",
									"MQDeployServiceImpl_2", BOS_MSERVICE_FORM), end - start));
				} else {
					tempFile = downloadFile(param, context.getResult());
				}
			}

			// Stored before the XML is read, so the context still holds the directory if
			// readDeployInfo throws.
			context.setTempFile(tempFile);

			// 读取xml文件
			DeployLog.info(taskId, fullVer, DeployCategory.Package, "begin - read deploy info.");
			packageInfo = readDeployInfo(taskId, fullVer, param.getIsv(), tempFile, param.isUndo());
			DeployLog.info(taskId, fullVer, DeployCategory.Package, "end - read deploy info.");
			packageInfo.setProductNumber(param.getProductNumber());
			packageInfo.setUpgradeId(context.getUpgradeId());
			// Only the first character of the phase value is kept, since DeployInfo takes a single
			// char.
			packageInfo.setPhase(context.getUpgradePhase().getValue().charAt(0));
			// Set to '1' only on this path; a failure skips it and leaves packageInfo as it was,
			// which may still be null.
			packageInfo.setResult('1');
		} catch (Throwable e) {
			// Throwable is caught so any failure, including errors, is logged with its stack,
			// added to the result and saved as error info rather than propagating out of execute.
			String stackMsg = DeployLog.getExceptionStackTraceMessage(e);

			DeployLog.error(taskId, fullVer, DeployCategory.Package,
					String.format(ResManager.loadKDString("deploy error.堆栈%s", "MQDeployServiceImpl_4",
							BOS_MSERVICE_FORM), stackMsg),
					e);

			context.getResult().addError(e.getMessage());
			// packageInfo is null here when the failure happened before readDeployInfo returned.
			DeployPackageInfo.saveErrorDeployInfo(taskId, fullVer, packageInfo);
			PreUpgradeInfoHelper.savePreUpgradeInfo(context);
		}

		// Runs after the catch as well, so after a failure the phase data can carry a null
		// DeployInfo.
		PhaseData<DeployInfo> taskData = new PhaseData<DeployInfo>();
		taskData.setData(packageInfo);
		context.setPhaseData(taskData);
	}

	/**
	 * 获取数据模型目录：本地发布包直接解压；有dmSecret时复用以其命名的临时目录，
	 * 目录或datamodel.xml不存在时重新下载；否则下载到新建的临时目录
	 * 
	 * @param param
	 * @param result
	 * @return
	 */
	private File downloadFile(DeployParam param, DeployResult result) {
		// Decides between three cases: a local package, reuse of a secret-named directory, or a
		// fresh timestamped directory.
		String dmSecret = param.getDmSecret();
		long taskId = param.getTaskId();
		String fullVer = param.getFullVer();
		File tempFile = null;
		// Held across the existence check and the download so two callers with the same dmSecret
		// cannot both see the directory missing and download into it together.
		synchronized (lockObj) {
			if (param.isLocal()) {// 本地发布包直接解压处理
				return downloadFromLocal(param, result);
			} else if (StringUtils.isNotBlank(dmSecret) && forceUnZip != true) {
				// Secret-named directories live directly under java.io.tmpdir; both the base path
				// and the secret are cleaned, so a secret like "a/../b?" becomes "a/%b%".
				File baseDir = new File(cleanString(System.getProperty("java.io.tmpdir").replace("../", "#")));
				dmSecret = cleanString(dmSecret.replace("../", "#"));
				tempFile = new File(baseDir, dmSecret);
				DeployLog.info(taskId, fullVer, DeployCategory.Package,
						String.format("temp dir. path:%s dmSecret%s", tempFile.getPath(), dmSecret));
				// 如果目录存在 且 必要的子目录存在则不重新下载
				File datamodel = new File(tempFile, "datamodel/datamodel.xml");
				// A directory is reused only when datamodel/datamodel.xml is present; if the
				// directory exists but lacks that file, createTempDirMD5 returns it as is and the
				// zip is extracted over its current contents.
				if (!tempFile.exists() || !datamodel.exists()) {
					tempFile = createTempDirMD5(tempFile);
					downloadStreamFile(taskId, fullVer, param.getDmUrl(), result, tempFile);
				}
			} else {
				tempFile = createTempDir();
				downloadStreamFile(taskId, fullVer, param.getDmUrl(), result, tempFile);
			}
		}
		return tempFile;
	}

	/**
	 * Expects tempFile to be the package root containing a datamodel folder; the handler reads
	 * that folder and builds the DeployInfo with the given isv and undo setting.
	 */
	private DeployInfo readDeployInfo(long taskId, String fullVer, String isv, File tempFile, boolean isUndo)
			throws Exception {

		Path unZipFilePath = Paths.get(tempFile.getPath(), "datamodel");

		XmlFileHandler xmlDMHandler = new XmlFileHandler(taskId, fullVer);
		xmlDMHandler.setIsv(isv);
		xmlDMHandler.setUndo(isUndo);

		DeployLog.info(taskId, fullVer, DeployCategory.Package,
				String.format("begin - read xml : %s", unZipFilePath.toString()));

		// 读取xml文件内容
		xmlDMHandler.readXml(unZipFilePath.toString());

		return xmlDMHandler.getDeployInfo();
	}

	/**
	 * Here dmUrl is a file-system path, not a URL: the file is opened directly and unzipped into a
	 * new timestamped directory.
	 */
	private File downloadFromLocal(DeployParam param, DeployResult result) {
		long taskId = param.getTaskId();
		String fullVer = param.getFullVer();
		String dmUrl = param.getDmUrl();
		File tempFile = createTempDir();
		Path dmPath = Paths.get(dmUrl);
		DeployLog.info(taskId, fullVer, DeployCategory.Package,
				String.format("begin - local unzip package, url : %s", dmUrl));
		try (InputStream ins = Files.newInputStream(dmPath)) {
			Path target = tempFile.toPath();
			unZipFile(param.getTaskId(), param.getFullVer(), ins, target.toString());
		} catch (Exception e) {
			String msg = String.format("deploy downloadFromLocal faild  -- error:%s -- Stack:%s ", e.getMessage(),
					ExceptionUtils.getExceptionStackTraceMessage(e));
			if (tempFile.exists()) {
				deleteFile(tempFile);
			}
			throw new KDException(e, BosErrorCode.bOS, msg, e);
		}
		return tempFile;
	}

	/**
	 * Tries up to DOWNLOAD_TIMES attempts, stopping at the first success; it returns true or
	 * throws, never returns false.
	 */
	private boolean downloadStreamFile(long taskId, String fullVer, String dmUrl, DeployResult result, File tempFile) {

		boolean success = false;

		for (int i = 1; i <= DOWNLOAD_TIMES; i++) {
			// 全部次数都未成功，代表失败
			success = downloadStreamFileInner(taskId, fullVer, dmUrl, result, tempFile, i);
			if (success) {
				break;
			}
		}

		// After all 10 attempts fail, the directory and everything extracted into it is deleted
		// before the exception is raised.
		if (!success) {
			// 如果不成功，删除目录
			if (tempFile.exists()) {
				deleteFile(tempFile);
			}
			throw new KDException(BosErrorCode.bOS,
					String.format("download DM zip fail with retry %d times", DOWNLOAD_TIMES)); // 下载DM文件多次重试异常
		}

		return success;
	}

	/**
	 * One download attempt: opens the URL, streams the body straight into unZipFile, and reports
	 * failure as false instead of throwing so the caller can retry.
	 */
	private boolean downloadStreamFileInner(long taskId, String fullVer, String dmUrl, DeployResult result,
			File tempFile, int times) {
		boolean success = true;
		InputStream ins = null;
		try {
			long start = System.currentTimeMillis();
			DeployLog.info(taskId, fullVer, DeployCategory.Package,
					String.format("begin - download zip package, times:%d, url : %s", times, dmUrl));
			URL url = new URL(dmUrl);
			URI uri = new URI(dmUrl);
			// For https, an SSLContext initialised with null key and trust managers uses the JSSE
			// defaults; the wrapper factory then sets the enabled protocols on each socket.
			if (SCHEME_HTTPS.equals(uri.getScheme())) {
				SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
				sslContext.init(null, null, new SecureRandom());
				HttpsURLConnection htpscon = (HttpsURLConnection) url.openConnection();
				htpscon.setSSLSocketFactory(new CustomSSLSocketFactory(sslContext.getSocketFactory()));
				htpscon.setRequestMethod("GET");
				htpscon.setDoOutput(true);
				htpscon.setDoInput(true);
				htpscon.setUseCaches(false);
				// 200 * 100 * 1 = 20000 ms, so connecting and each read may wait at most 20
				// seconds; the plain branch uses the same limits.
				htpscon.setConnectTimeout(200 * 100 * 1);
				htpscon.setReadTimeout(200 * 100 * 1);
				ins = htpscon.getInputStream();
			} else {
				URLConnection htpcon = url.openConnection();
				htpcon.setDoOutput(true);
				htpcon.setDoInput(true);
				htpcon.setUseCaches(false);
				htpcon.setConnectTimeout(200 * 100 * 1);
				htpcon.setReadTimeout(200 * 100 * 1);
				// Only the http scheme is cast to HttpURLConnection; other schemes keep the
				// generic connection, which has no request method.
				if (SCHEME_HTTP.equals(uri.getScheme())) {
					((HttpURLConnection) htpcon).setRequestMethod("GET");
				}
				ins = htpcon.getInputStream();
			}
			Path target = tempFile.toPath();
			// 开始下载升级zip文件,并解压到 target 目录
			unZipFile(taskId, fullVer, ins, target.toString());

			long end = System.currentTimeMillis();
			DeployLog.info(taskId, fullVer, DeployCategory.Package,
					String.format(
							ResManager.loadKDString("end - download zip package, taskid: %1$s zip url:%2$s 下载耗时：%3$s",
									"MQDeployServiceImpl_20", BOS_MSERVICE_FORM),
							taskId, dmUrl, end - start));
		} catch (Exception e) {
			success = false;
			String msg = String.format("deploy downloadStreamFile faild  -- error:%s -- Stack:%s ", e.getMessage(),
					ExceptionUtils.getExceptionStackTraceMessage(e));
			DeployLog.warn(taskId, fullVer, DeployCategory.Package, msg);
		} finally {
			// A failed close also marks the attempt failed, so a complete extraction can still be
			// retried when closing the stream throws.
			if (ins != null) {
				try {
					ins.close();
				} catch (IOException e) {
					success = false;
					String msg = String.format("deploy downloadStreamFile close faild  -- error:%s -- Stack:%s ",
							e.getMessage(), ExceptionUtils.getExceptionStackTraceMessage(e));
					log.error(msg, e);
				}
			}
		}
		return success;
	}

	/**
	 * Extracts the zip stream under zipPath; a null stream is logged and ignored, leaving the
	 * directory as it was.
	 */
	private void unZipFile(long taskId, String fullVer, InputStream ins, String zipPath) throws IOException {
		if (ins == null) {
			DeployLog.info(taskId, fullVer, DeployCategory.Package, "InputStream is null");
			return;
		}

		DeployLog.info(taskId, fullVer, DeployCategory.Package, String.format("begin unZipFile to Path : %s", zipPath));
		long start = System.currentTimeMillis();
		// zip 解包防御
		FileCheckUtil.DetectionResult detectionResult = FileCheckUtil.detectNestedZipBomb(ins);
		// A failed check throws KDBizException before anything is written; on success extraction
		// reads from the stream the check returns, not the original one.
		if (!detectionResult.isSuccess()) {
			throw new KDBizException(detectionResult.getMessage());
		}
		ins = detectionResult.getStream();
		InputStream finalIns = ins;
		try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(finalIns));) {
			ZipEntry entry = null;

			while ((entry = in.getNextEntry()) != null) {
				if (entry.isDirectory()) {// 创建文件夹
					String name = entry.getName();
					// Directory entry names end with '/', which is dropped before mkdirs, e.g.
					// "datamodel/sub/" becomes "datamodel/sub".
					name = name.substring(0, name.length() - 1);
					File entryFile = new File(cleanString((zipPath + File.separatorChar + name).replace("../", "#")));
					entryFile.mkdirs();
				} else {
					String childPath = zipPath + File.separator + entry.getName();
					// Backslashes become '/', so an entry named with Windows separators still
					// lands in nested folders.
					childPath = childPath.replace("\\", "/");
					File child = new File(cleanString(childPath.replace("../", "#")));
					// Parents are created here because a file entry can appear before, or without,
					// its directory entry.
					if (!child.getParentFile().exists()) {
						child.getParentFile().mkdirs();
					}
					try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(child));) {
						// 读取出来
						int n = 0;
						byte[] buf = new byte[1024];

						// read returns -1 at the end of the current entry, not the whole archive,
						// so each output file gets exactly one entry's bytes in 1024-byte chunks.
						while ((n = in.read(buf)) != -1) {
							out.write(buf, 0, n);
						}
						// 释放资源
						in.closeEntry();
					}
				}
			}
		}
		long end = System.currentTimeMillis();
		DeployLog.info(taskId, fullVer, DeployCategory.Package, String
				.format(ResManager.loadKDString("unZipFile end url:%1$s 解压耗时：%2$s", "MQDeployServiceImpl_21",
						BOS_MSERVICE_FORM), zipPath, end - start));
	}

	/**
	 * Names are the current millisecond time, a dash and a counter, e.g. "<millis>-0", then
	 * "<millis>-1" if mkdir fails because that name exists; 10000 failures throw
	 * IllegalStateException.
	 */
	private static File createTempDir() {
		File baseDir = new File(cleanString(System.getProperty("java.io.tmpdir").replace("../", "#")));
		String baseName = System.currentTimeMillis() + "-";

		for (int counter = 0; counter < 10000; counter++) {
			File tempDir = new File(baseDir, baseName + counter);
			if (tempDir.mkdir()) {
				return tempDir;
			}
		}
		throw new IllegalStateException("Failed to create directory within " + 10000 + " attempts (tried " + baseName
				+ "0 to " + baseName + (10000 - 1) + ')');
	}

	/**
	 * Static synchronized, so creation is serialised across all instances; an existing directory
	 * is returned untouched, contents included.
	 */
	private static synchronized File createTempDirMD5(File tempDir) {
		if (tempDir.exists()) {
			return tempDir;
		} else if (tempDir.mkdir()) {
			return tempDir;
		} else {
			throw new IllegalStateException("Failed to create directory.");
		}
	}

	/**
	 * 递归删除目录以及目录下的文件
	 */
	private void deleteFile(File file) {
		// 不存在则直接返回，是文件则直接删除
		if (!file.exists()) {
			return;
		}
		if (file.isFile()) {
			file.delete();
			return;
		}
		// Children are removed first, depth first, because File.delete only removes an empty
		// directory.
		if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				deleteFile(files[i]);
			}
			file.delete();
		}

	}

	/**
	 * Maps every character through cleanChar after turning "../" into "#"; since '#' is not
	 * allowed it ends as '%', e.g. "a/../b?c" gives "a/%b%c"; null returns null.
	 */
	private static String cleanString(String str) {
		if (str == null) {
			return null;
		}
		str = str.replace("../", "#");
		StringBuilder cleanString = new StringBuilder();
		for (int i = 0; i < str.length(); ++i) {
			cleanString.append(cleanChar(str.charAt(i)));
		}
		return cleanString.toString();
	}

	/**
	 * Keeps digits, ASCII letters, '/', '.', '-', '_', space, ':', '~' and backslash; any other
	 * character, including non-ASCII letters, becomes '%'.
	 */
	private static char cleanChar(char ch) {
		// 0 - 9
		for (int i = 48; i < 58; ++i) {
			if (ch == i) {
				return (char) i;
			}
		}

		// 'A' - 'Z'
		for (int i = 65; i < 91; ++i) {
			if (ch == i) {
				return (char) i;
			}
		}

		// 'a' - 'z'
		for (int i = 97; i < 123; ++i) {
			if (ch == i) {
				return (char) i;
			}
		}
		// other valid characters
		switch (ch) {
		case '/':
		case '.':
		case '-':
		case '_':
		case ' ':
		case ':':
		case '~':
			return ch;
		default:
			if ((ch + "").equals("\\")) {
				return ch;
			} else {
				return '%';
			}

		}
	}

	static class MyX509TrustManager implements X509TrustManager {

		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// do nothing
		}

		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// do nothing
		}

		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}
	}

	/**
	 * Delegates all work to the wrapped factory and, in each createSocket overload, sets the same
	 * enabled protocol list on the socket before returning it.
	 */
	static class CustomSSLSocketFactory extends SSLSocketFactory {

		private final SSLSocketFactory base;

		public CustomSSLSocketFactory(SSLSocketFactory base) {
			this.base = base;
		}

		@Override
		public String[] getDefaultCipherSuites() {
			return base.getDefaultCipherSuites();
		}

		@Override
		public String[] getSupportedCipherSuites() {
			return base.getSupportedCipherSuites();
		}

		@Override
		public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
			SSLSocket socket = (SSLSocket) base.createSocket(s, host, port, autoClose);
			socket.setEnabledProtocols(new String[] { "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3" });
			return socket;
		}

		@Override
		public Socket createSocket(String host, int port) throws IOException {
			SSLSocket socket = (SSLSocket) base.createSocket(host, port);
			socket.setEnabledProtocols(new String[] { "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3" });
			return socket;
		}

		@Override
		public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
			SSLSocket socket = (SSLSocket) base.createSocket(host, port, localHost, localPort);
			socket.setEnabledProtocols(new String[] { "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3" });
			return socket;
		}

		@Override
		public Socket createSocket(InetAddress host, int port) throws IOException {
			SSLSocket socket = (SSLSocket) base.createSocket(host, port);
			socket.setEnabledProtocols(new String[] { "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3" });
			return socket;
		}

		@Override
		public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort)
				throws IOException {
			SSLSocket socket = (SSLSocket) base.createSocket(address, port, localAddress, localPort);
			socket.setEnabledProtocols(new String[] { "TLSv1.2", "TLSv1.1", "TLSv1", "SSLv3" });
			return socket;
		}
	}

	/**
	 * 部署文件写入-拉取文件内容写入到本地文件
	 *
	 */
	static class DownloadDir {
		private final static String BOS_MSERVICE_FORM = "bos-mservice-form";

		/**
		 * 文件复制：按远程文件列表逐个下载数据模型文件到本地临时目录
		 * 
		 * @param param
		 * @return
		 */
		protected static File cloneFile(DeployParam param) {
			// Builds <temp>/datamodel locally, fetches <dmUrl>/datamodel/filelist.txt, then
			// downloads each listed path from under the remote datamodel folder to the same
			// relative place locally.
			File tempFile = createTempDir();
			String localRoot = tempFile.getPath() + "/datamodel";
			localRoot = localRoot.replace("\\", "/");
			File root = new File(localRoot);
			if (!root.exists()) {
				root.mkdir();
			}

			String rootDirPath = param.getDmUrl();
			String remotePath = rootDirPath + "/datamodel";
			String txtFileName = "/filelist.txt";
			String txtRemotePath = remotePath + txtFileName;

			// The list itself is saved as datamodel/filelist.txt inside the local copy.
			File txtFile = new File(localRoot, txtFileName);
			DeployLog.info(param.getTaskId(), param.getFullVer(), DeployCategory.Package,
					String.format("txtFile：%s", txtFile));

			List<String> paths = readFileList(param, txtRemotePath, txtFile);

			for (String path : paths) {

				// Entries are appended without a separator, so each is expected to begin with '/',
				// e.g. "/a/b.xml" maps to "<dmUrl>/datamodel/a/b.xml" and
				// "<temp>/datamodel/a/b.xml".
				String remoteFilePath = remotePath + path;
				remoteFilePath = remoteFilePath.replace("\\", "/");
				String localFilePath = root.getPath() + path;
				localFilePath = localFilePath.replace("\\", "/");
				// Only the local path is cleaned here; the remote path is cleaned later by
				// FileUtils.cleanString when the URL is built.
				localFilePath = cleanString(localFilePath.replace("../", "#"));
				File localFile = new File(localFilePath);
				if (!localFile.getParentFile().exists()) {
					localFile.getParentFile().mkdirs();
				}

				// Files are fetched one after another; one file failing all attempts throws and
				// stops the whole copy, leaving the temp directory in place.
				downloadFile(param, remoteFilePath, localFile);
			}
			return tempFile;
		}

		/**
		 * 
		 * 获取文件列表内容
		 */
		private static List<String> readFileList(DeployParam param, String remotePath, File localFile) {
			URL urlfile = null;
			HttpURLConnection httpUrl = null;
			String lineText = null;
			List<String> fileList = new ArrayList<>();
			boolean success = true;
			try {
				urlfile = new URL(remotePath);
				httpUrl = (HttpURLConnection) urlfile.openConnection();
				httpUrl.connect();
				try (
						/**
						 * 获取数据输入流，通过高效率的缓冲字符流读取之
						 */
						BufferedReader br1 = new BufferedReader(new InputStreamReader(httpUrl.getInputStream()));
						/**
						 * 写入到本地文件夹中
						 */
						BufferedWriter writer1 = new BufferedWriter(
								new OutputStreamWriter(new FileOutputStream(localFile)));) {
					while ((lineText = br1.readLine()) != null) {
						fileList.add(lineText);
						writer1.write(lineText);
						writer1.newLine();
					}
				}
				httpUrl.disconnect();
				return fileList;
			} catch (Exception e) {
				success = false;

				String stackMsg = DeployLog.getExceptionStackTraceMessage(e);
				DeployLog.error(param.getTaskId(), param.getFullVer(), DeployCategory.Package,
						String.format(
								ResManager.loadKDString("文件列表读取出错，remoteURL：%1$s localFilePath:%2$s stack:%3$s",
										"DownloadDir_0", BOS_MSERVICE_FORM),
								remotePath, localFile.getPath(), stackMsg),
						e);
				throw new KDException(e, BosErrorCode.bOS,
						String.format(
								ResManager.loadKDString("文件列表读取出错，remoteURL：%1$s localFilePath:%2$s stack:%3$s",
										"DownloadDir_0", BOS_MSERVICE_FORM),
								remotePath, localFile.getPath(), stackMsg));

			}
		}

		/**
		 * Up to DOWNLOAD_TIMES attempts numbered from 0; a failure logs the attempt index, and a
		 * success after attempt 0 is logged as a warning naming that index.
		 */
		private static void downloadFile(DeployParam param, String remoteFilePath, File localFile) {
			for (int i = 0; i < DOWNLOAD_TIMES; i++) {
				boolean success = downloadStreamFile(param, remoteFilePath, localFile);
				if (!success) {
					DeployLog.warn(param.getTaskId(), param.getFullVer(), DeployCategory.Package, String.format(
							ResManager.loadKDString("remoteFilePath：%s 下载文件失败，将进行重试...当前重试次数：%d", "DownloadDir_3",
									BOS_MSERVICE_FORM),
							remoteFilePath, i));
				} else {
					if (i > 0) {
						DeployLog.warn(param.getTaskId(), param.getFullVer(), DeployCategory.Package,
								String.format(ResManager.loadKDString("remoteFilePath：%s 第：%d 次尝试下载成功！",
										"DownloadDir_2", BOS_MSERVICE_FORM), remoteFilePath, i));
					}
					return;
				}
			}
			// Reached only after all 10 attempts returned false.
			throw new KDException(BosErrorCode.bOS, String.format("download file failed, remoteURL：%1$s localFilePath:%2$s",
					remoteFilePath, localFile.getPath()));
		}

		// 本地部署文件夹下载
		private static boolean downloadStreamFile(DeployParam param, String remoteFilePath, File localFile) {
			URL urlfile = null;
			HttpURLConnection httpUrl = null;
			boolean success = true;
			try {
				urlfile = new URL(FileUtils.cleanString(remoteFilePath));
				httpUrl = (HttpURLConnection) urlfile.openConnection();
				httpUrl.connect();
				success = downloadStreamFileInner(localFile, httpUrl);
				httpUrl.disconnect();
			} catch (Exception e) {
				success = false;

				String stackMsg = DeployLog.getExceptionStackTraceMessage(e);
				DeployLog.error(param.getTaskId(), param.getFullVer(), DeployCategory.Package,
						String.format(ResManager.loadKDString("下载文件出错，remoteURL：%1$s localFilePath:%2$s stack:%3$s",
								"DownloadDir_4", BOS_MSERVICE_FORM),
								remoteFilePath, localFile.getPath(), stackMsg),
						e);
			}
			return success;
		}

		/**
		 * Returns true or throws; an IOException from opening, reading or writing propagates to
		 * downloadStreamFile, which treats it as a failed attempt.
		 */
		private static boolean downloadStreamFileInner(File localFile, HttpURLConnection httpUrl) throws IOException {
			boolean success = true;
			try (
					/**
					 * 获取URLConnection对象对应的输入流
					 */
					BufferedInputStream bis = new BufferedInputStream(httpUrl.getInputStream());
					/**
					 * 输入流，写入到本地文件
					 */
					BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(localFile));) {
				// len starts as the 2048-byte buffer size and is then reused for the byte count of
				// each read.
				int len = 2048;
				byte[] b = new byte[len];
				while ((len = bis.read(b)) != -1) {
					bos.write(b, 0, len);
				}
				bos.flush();
			} catch (IOException e) {
				success = false;
				throw e;
			}
			return success;
		}

		/**
		 * Same naming scheme and 10000-attempt limit as the outer createTempDir; "../" in
		 * java.io.tmpdir is handled inside this class's cleanString.
		 */
		private static File createTempDir() {
			File baseDir = new File(cleanString(System.getProperty("java.io.tmpdir")));
			String baseName = System.currentTimeMillis() + "-";

			for (int counter = 0; counter < 10000; counter++) {
				File tempDir = new File(baseDir, baseName + counter);
				if (tempDir.mkdir()) {
					return tempDir;
				}
			}
			throw new IllegalStateException("Failed to create directory within " + 10000 + " attempts (tried "
					+ baseName + "0 to " + baseName + (10000 - 1) + ')');
		}

		private static String cleanString(String str) {
			if (str == null) {
				return null;
			}
			str = str.replace("../", "#");
			StringBuilder cleanString = new StringBuilder();
			for (int i = 0; i < str.length(); ++i) {
				cleanString.append(cleanChar(str.charAt(i)));
			}
			return cleanString.toString();
		}

		/**
		 * Same rules as the outer cleanChar except that '~' is not kept, so a tilde becomes '%' in
		 * paths cleaned by this class.
		 */
		private static char cleanChar(char ch) {
			// 0 - 9
			for (int i = 48; i < 58; ++i) {
				if (ch == i) {
					return (char) i;
				}
			}

			// 'A' - 'Z'
			for (int i = 65; i < 91; ++i) {
				if (ch == i) {
					return (char) i;
				}
			}

			// 'a' - 'z'
			for (int i = 97; i < 123; ++i) {
				if (ch == i) {
					return (char) i;
				}
			}
			// other valid characters
			switch (ch) {
			case '/':
			case '.':
			case '-':
			case '_':
			case ' ':
			case ':':
				return ch;
			default:
				if ((ch + "").equals("\\")) {
					return ch;
				} else {
					return '%';
				}

			}

		}

	}
}

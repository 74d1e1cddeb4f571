/*
 * Runs a configured script chain on a copy of an uploaded file as a server job. The constructor
 * copies the file from tdir into the job's temporary directory and records its size. execute()
 * builds one shared options map, then runs the pre_upload, main and post_upload scripts in that
 * order through ICSServerDB, each overwriting the "script" entry. A failed chain is repeated as a
 * whole while the "retry" count in sopt allows. jobWriteTo and jobReadFrom persist format, input
 * file name, sopt and model, so a reloaded job can run execute() again; options and retry counters
 * are rebuilt there.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.util.Hashtable;

/** Asynchronous job running the post upload scripts on an uploaded file. */
public class PostUploadJob extends Job {

	// input data
	private String format = null, model = null;
	private String inputfile = null;
	/**
	 * Service options, read for "service", "script", "pre_upload", "post_upload", "copy_log" and
	 * "retry", and merged into options.
	 */
	private Hashtable sopt = null;
	/**
	 * Built by setOptions() at the start of execute(); while it is null, the pre and post scripts
	 * are skipped.
	 */
	private Map options = null;

	/** Reset in retryInit(), set in retry(). */
	private boolean retry_init;

	/** Updated in retry(). */
	private int retry_c_max, retry_c_i;

	/** Creates a job which copies inputfile from tdir into its temporary directory.
	  @param user the user owning this job. */
	public PostUploadJob(String user, String format, String tdir, String inputfile, Hashtable sopt, String model) {

		create(user);

		this.format = format;
		this.inputfile = inputfile;
		this.sopt = sopt;
		this.model = model;

		// The size is taken from the source location before the copy and is shown in the job info.
		inputsize = FileUtil.getFileSize(tdir + "/" + inputfile);

		FileUtil.copyFile(tdir + "/" + inputfile, getTempDir() + "/" + inputfile);

		setService((String) sopt.get("service"));

		setInfo("post_upload " + format + " for " + inputfile
			+ " (size=" + inputsize + ", description=" + getDescription(sopt) + ")");

	}

	/** Runs the pre_upload script, if one is configured. */
	private int executePreUpload() {

		String pre_upload_script = (String) sopt.get("pre_upload");

		// A service-specific script takes precedence over the global PRE_UPLOAD option; with
		// neither, the step counts as success (0).
		if (pre_upload_script == null) pre_upload_script = ConfigDB.getOption("PRE_UPLOAD");

		if (pre_upload_script == null) return 0;
		if (options == null) return 0;

		options.put("script", pre_upload_script);

		return ICSServerDB.executeFirstService(this, getUser(), options);

	}

	private void setOptions() {

		options = new Map(100);

		Util.mergeHashtables(options, sopt);

		String ifile = getTempDir() + "/" + inputfile;

		// Only for these formats is the model added here; for others "model" is present only if
		// sopt carried it.
		if (format.equals("itf")) options.put("model", model);
		if (format.equals("xtf") || format.equals("xml")) options.put("model", model);

		options.put("input", ifile);
		options.put("input_file", FileUtil.getFileName(inputfile));

		options.put("upload_dir", ConfigDB.getUploadDir(getUser()));
		options.put("input_dir", ConfigDB.getPoolDir());
		options.put("view_dir", ConfigDB.getLayersDir());

		options.put("user", getUser());

		IServerUser u = UserDB.getUser(getUser());

		// Scripts always get a "prefix" key, which is empty when the user is unknown or has no
		// prefix.
		if (u != null) {
			if (u.getPrefix() != null) options.put("prefix", u.getPrefix());
			else options.put("prefix", "");
		}
		else options.put("prefix", "");

		options.put("server", ConfigDB.getHost());
		options.put("server_port", "" + ConfigDB.getHTTPPort());
		options.put("server_url", ConfigDB.getHostURL());

	}

	/** Executes the main service script. */
	public int executeMain() {

		options.put("script", (String) sopt.get("script"));

		return ICSServerDB.executeFirstService(this, getUser(), options);

	}

	/** Runs the post_upload script, if one is configured. */
	private int executePostUpload() {

		String post_upload_script = (String) sopt.get("post_upload");

		if (post_upload_script == null) post_upload_script = ConfigDB.getOption("POST_UPLOAD");

		if (post_upload_script == null) return 0;
		if (options == null) return 0;

		options.put("script", post_upload_script);

		return ICSServerDB.executeFirstService(this, getUser(), options);

	}

	/** Initializes the retry mechanizm. */
	private void retryInit() {

		retry_init = false;

	}

	/** True for retry, false for no retry (reached max. retries). */
	private boolean retry() {

		// Counters are set on the first call after retryInit(); a missing or non-Integer "retry"
		// entry makes the cast throw, which leaves max at 0 and means no retry.
		if (!retry_init) {

			retry_init = true;

			retry_c_max = 0;
			retry_c_i = 1;

			try {
				retry_c_max = ((Integer) sopt.get("retry")).intValue();
			}
			catch (Exception ex) {
			}

		}

		if (retry_c_max <= 0) return false;

		// retry_c_i counts runs including the first, so "retry"=3 allows three runs in total:
		// failures move it to 2 and 3 (retry), then 4 > 3 stops.
		retry_c_i ++;

		if (retry_c_i > retry_c_max) return false;

		Log.message("job " + getId() + " execute retry " + retry_c_i + " of " + retry_c_max + ".");

		return true;

	}

	/** Executes pre_upload, main and post_upload.
	  @return zero for successfull termination. */
	@Override
	public int execute() {

		String copy_log = (String) sopt.get("copy_log");

		if (copy_log != null) {
			// A copy_log value starting with a backslash is appended to the server root directory.
			if (copy_log.startsWith("\\")) setLogCopy(ConfigDB.getRootDir() + copy_log);
			else setLogCopy(copy_log);
		}

		setOptions();

		int status = 0;

		retryInit();

		// Each pass restarts from pre_upload, and a step runs only if the previous one returned 0.
		// The loop repeats only on a nonzero status while retry() agrees, and the last status is
		// returned.
		do {

			status = executePreUpload();
			if (status == 0) status = executeMain();
			if (status == 0) status = executePostUpload();

		} while (status != 0 && retry());

		return status;

	}

	/** Stops the job and all its running services. */
	@Override
	public void stop() {

		Log.message("stopping post_upload job " + getId() + " ...");

		stopAllServices();

		setState(1);

		Log.message("post_upload job " + getId() + " stopped.");

	}

	// ---<Storage>--------------------------------------------------------------------

	public PostUploadJob() {
	}

	@Override
	public void jobWriteTo(SerialOutputStream o) {

		o.write2("format", format);
		o.write2("input", inputfile);
		o.write2("sopt", sopt);
		o.write2("model", model);

	}

	@Override
	public void jobReadFrom(SerialInputStream i) {

		String t;
		for (;;) {
			t = i.readNextToken();
			if (t == null) break;
			// Reading stops at the closing "}" of the job's block or at end of input; the tokens
			// matched are the keys written by jobWriteTo.
			if (t.compareTo("}") == 0) break;
			if (t.compareTo("format") == 0) format = (String) i.read();
			else if (t.compareTo("input") == 0) inputfile = (String) i.read();
			else if (t.compareTo("sopt") == 0) sopt = (Hashtable) i.read();
			else if (t.compareTo("model") == 0) model = (String) i.read();
		}

	}

}

/*
 * Prepares an uploaded file for loading. The constructor moves the file into the job's temporary
 * directory under fname and takes the format extension, first service and service options from the
 * format map formatm. execute() builds the options map and runs the pre_upload, main and
 * post_upload scripts in turn, stopping at the first nonzero status; on success it hands the
 * resulting file to Loader.formatJob. A failing main script also triggers an email to the user.
 * Only formatm, the input file name and model are persisted, so execute() recomputes format and
 * sopt from formatm first.
 */
package unnamed;

import ch.tormelia.geoshop.server.IServerUser;
import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.io.File;
import java.util.Hashtable;

/** Asynchronous job running the pre upload scripts on an uploaded file. */
public class PreUploadJob extends Job {

	// input data
	private String inputfile = null;
	/**
	 * Format description: its "extension" entry gives format, and it selects the service whose
	 * options become sopt.
	 */
	private Hashtable formatm = null;
	private Map options;
	private String model = null;
	private Hashtable sopt;
	private String format = null;

	/** Creates a job which moves inputfile into its temporary directory as fname.
	  @param user the user owning this job. */
	public PreUploadJob(
		String user, String inputdir, String inputfile,
		String fname, Hashtable formatm, String model) {

		create(user);

		// From here on inputfile is the new name fname, not the name in inputdir.
		this.inputfile = fname;
		this.formatm = formatm;
		this.model = model;

		this.format = (String) formatm.get("extension");
		sopt = FormatDB.getFirstServiceOptions(formatm);
		inputsize = FileUtil.getFileSize(inputdir + "/" + inputfile);

		setInfo("pre_upload " + format + " for " + fname
			+ " (size=" + inputsize + ", description=" + getDescription(sopt) + ")");

		setService(FormatDB.getFirstService(formatm));

		// move inputfile from inputdir to the temporary directory
		moveToTempDir(inputdir, inputfile, fname);

	}

	/** Runs the pre_upload script, if one is configured. */
	private int executePreUpload() {

		String pre_upload_script = (String) sopt.get("pre_upload");

		if (pre_upload_script == null) pre_upload_script = ConfigDB.getOption("PRE_UPLOAD");

		if (pre_upload_script == null) return 0;
		if (options == null) return 0;

		options.put("script", pre_upload_script);

		// Unlike the main script, the pre and post scripts run through the named first service of
		// formatm.
		return ICSServerDB.executeService(this, FormatDB.getFirstService(formatm), getUser(), options);

	}

	/** Sends an email notification after a failed upload.
	  The address is read from the user preferences "upload.email" or,
	  if missing, "order.email". If no address is found or
	  the address string is blank, email is not send. */
	public void email() {

		String email = null;

		IServerUser usr = UserDB.getUser(getUser());

		if (usr != null) {

			Hashtable prefs = usr.getPreferences();

			if (prefs != null) {

				email = (String) prefs.get("upload.email");

				if (email == null) email = (String) prefs.get("order.email");

			}

		}

		// A blank or missing address ends here, before any file is written.
		if (email == null || email.trim().equals("")) return;

		String email_file = getTempDir() + "/email.txt";
		Hashtable email_opts = new Hashtable(10);
		email_opts.put("inputfile", inputfile);
		// The mail body is produced from the upload_error_email template in the de template
		// folder, with inputfile passed as an option, and written to email.txt in the temp dir.
		FilePreprocessor.process(ConfigDB.getTemplateDir() + "/de" + "/" + "upload_error_email", email_file, email_opts);
		GeoShopServer.app.sendEMail(email, null, ConfigDB.getAppliName() + ": upload of " + inputfile, email_file, null, "" + getId());

	}

	private void setOptions() {

		String ifile = getTempDir() + "/" + inputfile;

		options = new Map(100);

		// Unlike PostUploadJob, the global configuration options are merged in as well, ahead of
		// sopt.
		Util.mergeHashtables(options, ConfigDB.getOptions());
		Util.mergeHashtables(options, sopt);

		if (format.equals("itf")) options.put("model", model);
		if (format.equals("xtf") || format.equals("xml")) options.put("model", model);
		options.put("input", ifile);
		options.put("input_file", FileUtil.getFileName(inputfile));
		// Scripts are given the temp dir and the input's file name as their output location, so a
		// result replaces the file under the same name.
		options.put("output", getTempDir() + "/" + FileUtil.getFileName(inputfile));
		options.put("output_dir", getTempDir());
		options.put("output_file", FileUtil.getFileName(inputfile));

		options.put("upload_dir", ConfigDB.getUploadDir(getUser()));
		options.put("input_dir", ConfigDB.getPoolDir());
		options.put("view_dir", ConfigDB.getLayersDir());

		options.put("user", getUser());

		IServerUser u = UserDB.getUser(getUser());

		if (u != null) {

			if (u.getPrefix() != null) options.put("prefix", u.getPrefix());
			else options.put("prefix", "");

		}
		else options.put("prefix", "");

	}

	/** Executes the main service script. */
	private int executeMain() {

		options.put("script", (String) sopt.get("script"));

		int status = ICSServerDB.executeFirstService(this, getUser(), options);

		// input file was replaced: pick the first file with the format's extension
		if (status == 0 && !FileUtil.fileExists(getTempDir() + "/" + inputfile)) {

			File f = new File(getTempDir());
			String[] files = f.list();
			for (int i = 0; i < files.length; i ++) {
				if (FileUtil.getExtension(files[i]).equals(format)) {
					inputfile = files[i];
					break;
				}
			}

		}

		// Only a main script failure sends the email; pre and post failures do not.
		if (status != 0) email();

		return status;

	}

	/** Runs the post_upload script, if one is configured. */
	private int executePostUpload() {

		String post_upload_script = (String) sopt.get("post_upload");

		if (post_upload_script == null) post_upload_script = ConfigDB.getOption("POST_UPLOAD");

		if (post_upload_script == null) return 0;
		if (options == null) return 0;

		options.put("script", post_upload_script);

		return ICSServerDB.executeService(this, FormatDB.getFirstService(formatm), getUser(), options);

	}

	/** Executes pre_upload, main and post_upload and, if no error, starts the format job. */
	@Override
	public int execute() {
		// Recomputed because a job rebuilt by jobReadFrom has only formatm, inputfile and model.
		format = (String) formatm.get("extension");
		sopt = FormatDB.getFirstServiceOptions(formatm);
		String copy_log = (String) sopt.get("copy_log");
		if (copy_log != null) {
			if (copy_log.startsWith("\\")) setLogCopy(ConfigDB.getRootDir() + copy_log);
			else setLogCopy(copy_log);
		}
		setOptions();
		int status = executePreUpload();
		if (status == 0) status = executeMain(); else Log.error("executePreUpload() terminated with " + status);
		if (status == 0) status = executePostUpload(); else Log.error("executeMain() terminated with " + status);
		// The same inputfile is passed as both file arguments and the temp dir as the directory,
		// so the format job picks up the file the scripts left there.
		if (status == 0) Loader.formatJob(false, formatm, getUser(), getTempDir(), inputfile, inputfile, getReturnOptions()); else Log.error("executePostUpload() terminated with " + status);
		if (status != 0) Log.error("formatJob() terminated with " + status);
		return status;
	}

	/** Stops the job and all its running services. */
	@Override
	public void stop() {

		Log.message("stopping pre_upload job " + getId() + " ...");

		stopAllServices();

		setState(1);

		Log.message("pre_upload job " + getId() + " stopped.");

	}

	// ---<Storage>--------------------------------------------------------------------

	public PreUploadJob() {
	}

	@Override
	public void jobWriteTo(SerialOutputStream o) {

		// formatm is stored under the key "format", which jobReadFrom reads back into formatm.
		o.write2("format", formatm);
		o.write2("input", inputfile);
		o.write2("model", model);

	}

	@Override
	public void jobReadFrom(SerialInputStream i) {

		String t;
		for (;;) {
			t = i.readNextToken();
			if (t == null) break;
			if (t.compareTo("}") == 0) break;
			if (t.compareTo("format") == 0) formatm = (Hashtable) i.read();
			else if (t.compareTo("input") == 0) inputfile = (String) i.read();
			else if (t.compareTo("model") == 0) model = (String) i.read();
		}

	}

}

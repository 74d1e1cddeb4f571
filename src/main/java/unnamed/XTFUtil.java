/*
 * Finds the model of an XTF file by writing a script into a fresh temporary directory, running the
 * configured ICS command on it with the file as input, and reading the lines it writes. Returns
 * the models line when it is non-empty, otherwise the model line, and an empty string on any
 * failure. The temporary directory is removed on every path once it has been created.
 */
package unnamed;

import java.io.File;
import java.io.FileInputStream;

/**
 * run ICS script on xtf to determine model
 *
 * use temporary directory to get model info
 */
public class XTFUtil {

	public static String getModel(String file) {
		String model = "";
		String tempdir = "";
		try {
			// read up to DATASECTION
			boolean status = true;
			// The temporary directory is created first so the cleanup after the try block also
			// runs when a later step throws.
			tempdir = FileUtil.createTempDir();

			// A file that cannot be opened throws here, so the method returns an empty string
			// before any script is written.
			FileInputStream f = new FileInputStream(new File(file));
			String buffer = null;
			do {
				buffer = FileUtil.readln(f);
			} while (buffer != null && buffer.toUpperCase().indexOf("DATASECTION") < 0);
			f.close();

			// create cfg script
			String script = tempdir + "/geoshop_temp.cfg";
			String input = file;
			String output = tempdir + "/geoshop_temp.dat";

			status = FileUtil.createFile(script);
			if (status) {
				FileUtil.appendLine(script, "|LOAD READER");
				FileUtil.appendLine(script, "");
				FileUtil.appendLine(script, "MAP CONFIG_PARAM");
				FileUtil.appendLine(script, "DRIVER => XTF");
				FileUtil.appendLine(script, "END_MAP");
				FileUtil.appendLine(script, "");
				FileUtil.appendLine(script, "'' => VAR.MODEL");
				FileUtil.appendLine(script, "'' => VAR.MODELS");
				FileUtil.appendLine(script, "'' => VAR.VERSION");
				FileUtil.appendLine(script, "");
				FileUtil.appendLine(script, "IF &CONFIG_PARAM  OPT.input "
						+ "READER.GET_MODEL_FROM_INPUT THEN");
				FileUtil.appendLine(script, "  => VAR.MODEL");
				FileUtil.appendLine(script, "  => VAR.VERSION");
				FileUtil.appendLine(script, "END_IF");
				FileUtil.appendLine(script, "");
				FileUtil.appendLine(script, "IF &CONFIG_PARAM  OPT.input "
						+ "READER.GET_MODELS_FROM_INPUT THEN");
				FileUtil.appendLine(script, "  => VAR.MODELS");
				FileUtil.appendLine(script, "  => VAR.VERSION");
				FileUtil.appendLine(script, "END_IF");
				FileUtil.appendLine(script, "");
				// The output file gets three lines in order: model, models, version; the reads
				// below depend on that order.
				FileUtil.appendLine(script, "IF OPT.output TEXTFILE.CREATE THEN");
				FileUtil.appendLine(script, "   => VAR.F");
				FileUtil.appendLine(script, "   VAR.F VAR.MODEL TEXTFILE.WRITELN");
				FileUtil.appendLine(script, "   VAR.F VAR.MODELS TEXTFILE.WRITELN");
				FileUtil.appendLine(script, "   VAR.F VAR.VERSION TEXTFILE.WRITELN");
				FileUtil.appendLine(script, "   VAR.F TEXTFILE.CLOSE");
				FileUtil.appendLine(script, "END_IF");
			}

			if (status) {
				String cmd = GeoShopServer.app.getICSCommand() + " -silent -script " + script + " -input " + input
						+ " -output " + output;
				// A failed command leaves status false, so model stays empty.
				status = SysUtil.execSync(cmd, 0, false);
			}

			// read output and close file
			if (status) {
				FileInputStream fi = TextFile.open(output);
				if (fi == null)
					status = false;
				else {
					model = TextFile.readln(fi);
					String models = TextFile.readln(fi);
					// The models line wins over the model line whenever it is non-empty.
					if (!models.isEmpty())
						model = models;
					TextFile.close(fi);
				}
			}

		} catch (Exception e) {
			model = "";
		}

		if (tempdir.length() > 0)
			FileUtil.deleteDirectory(tempdir);

		return model;
	}
}

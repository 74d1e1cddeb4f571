/*
 * Builds shell command lines for external zip and unzip tools and returns the boolean result of
 * SysUtil.execSync.
 */
package unnamed;

public class ZIP {

	/**
	 * zip the files matching input_pattern in input_dir into output
	 */
	public static boolean zip(
			String input_dir, 
			String input_pattern,
			String output ) { 

		// remove old zip in case of subsequent errors
		FileUtil.deleteFile(output);

		// try use custom bat first
		String bin_dir = null;
		
		// A zip.bat in the user's bin directory takes precedence and gets the bin directory, input
		// directory, pattern and output as arguments.
		bin_dir = ConfigDB.getUserDir() + "/bin";
		
		if (FileUtil.fileExists(bin_dir + "/zip.bat" ))
			return SysUtil.execSync(
					bin_dir + "/zip.bat "
					+ ConfigDB.getBinDir()+ " "
					+ "\"" + input_dir + "\""   + " "
					+ "\"" + input_pattern + "\" " 
					+ "\"" + output + "\"" );
		// otherwise use infozip 
		else
			return SysUtil.execSync(
					ConfigDB.getBinDir() + "/infozip.exe -q -j " +
							"\"" + output + "\" " +
							"\"" + input_dir + "/" + input_pattern + "\"" +
							" >/dev/null 2>/dev/null");
		
		
	}

	public static boolean unzip(	
			String input, 
			String outputdir ) {

		// -j drops stored paths, -o overwrites existing files and -qq suppresses messages.
		return SysUtil.execSync(
				ConfigDB.getBinDir() + "/unzip -qq -o -j \"" + 
						input + "\" -d \"" + 
						outputdir + "\" >/dev/null 2>/dev/null"); 
	}
}

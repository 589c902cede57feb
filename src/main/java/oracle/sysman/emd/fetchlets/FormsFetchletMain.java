/*
 * Acts as a Fetchlet that forwards a Forms playback request to a version-specific FormsFetchlet
 * loaded in its own class loader. getMetric decodes the base64, gzip-compressed recording and
 * reads its leading version string. It then picks the closest version directory under the agent's
 * jlib/forms and builds or reuses a class loader over that directory's jars plus the bundled
 * fetchlet jar. The request, now carrying the open recording stream, is passed to the loaded
 * class. FORMS_ROOT and LIB_ROOT are static and reset on every call, so findBestMatch and
 * getJarFiles depend on getMetric having set them first.
 */
package oracle.sysman.emd.fetchlets;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;
import java.util.zip.GZIPInputStream;

import oracle.sysman.emSDK.emd.dtd.MetricResult;
import oracle.sysman.emSDK.emd.fetchlet.Fetchlet;
import oracle.sysman.emSDK.emd.fetchlet.FetchletException;
import oracle.sysman.emd.targetIntg.TargetInstallerClassLoader;

public class FormsFetchletMain implements Fetchlet {
	public static final String PLAYBACK_FILE = "FormsRecording";
	public static final String EMD_ROOT = "emdRoot";
	public static final String VERSION_6I = "6";
	private static final String FORMS_FETCHLET = "formsFetchlet.jar";
	private static final String FORMS_FETCHLET_6I = "formsFetchlet6i.jar";
	
	/**
	 * Class loaders keyed by matched version and shared by all instances, so each version's jars
	 * are opened once per process.
	 */
	private static Hashtable classLoaders = new Hashtable();
	private static boolean debug = false;
	
	private static String FORMS_ROOT = null;
	private static String LIB_ROOT = null;
	
	private void debug(String message) {
		if(debug) {
			System.out.println(message);
		}
	}
	
	/**
	 * Joins the first flex entries of revisions with dots after skipping leading empty entries;
	 * skipped entries still count toward flex. For ["10","1","2"] and flex 2 the result is "10.1".
	 */
	private String getNextVersion(String[] revisions, int flex) {
		int i = 0;
		for(i = 0; revisions[i].equals(""); i++);
		String ver = revisions[i];
		i++;
		
		for(; i < flex && i < revisions.length; i++) {
			ver = ver + "." + revisions[i];
		}
		return ver;
	}

	private String findBestMatch(String version) throws FetchletException{
		String[] revisions = new String[0];
		
		// Versions starting with 6 are split into single characters rather than on dots, so "608"
		// yields the candidates "6.0.8", "6.0" and "6".
		if(version.startsWith(VERSION_6I)) {
			revisions = version.split("");
		}
		else {
			revisions = version.split("\\.");
		}
		
		// Tries the longest candidate first and shortens it one part at a time. For "10.1.2" it
		// checks 10.1.2, then 10.1, then 10, and returns the first directory that exists.
		for(int flex = revisions.length; flex > 0; flex--) {
			String ver = getNextVersion(revisions, flex);
			
			if(new File(FORMS_ROOT + ver + "/").exists()) {
				return ver;
			}
		}
		
		throw new FetchletException("Forms version not supported: " + version);
	}
	
	private TargetInstallerClassLoader getClassLoader(String version) {
		return (TargetInstallerClassLoader)classLoaders.get(version);
	}
	
	private File[] getJarFiles(String version) throws FetchletException {
		File fetchletFile = null;
		
		// This 6-prefix check runs on the matched directory name, while getMetric picks the class
		// by the recording's own version string.
		if(version.startsWith(VERSION_6I)) {
			fetchletFile = new File(LIB_ROOT, FORMS_FETCHLET_6I);
			
		}
		else {
			fetchletFile = new File(LIB_ROOT, FORMS_FETCHLET);
		}
		
		if(!fetchletFile.exists()) {
			throw new FetchletException("FormsFetchlet not found");
		}
		
	    FilenameFilter jarFilter =
	      new FilenameFilter() {
	        public boolean accept(File dir, String name) {
	          return name.endsWith(".jar");
	        }
	      };
		File formsjarDir = new File(FORMS_ROOT + version + "/");
		File[] formsjarfiles = formsjarDir.listFiles(jarFilter);
		if(formsjarfiles == null || formsjarfiles.length == 0){ 
	        throw new FetchletException ("Forms jar file(s) not found in the version directory." + version);
	    }
		else {
		    if (debug) {
		    	for (int i = 0; i < formsjarfiles.length; i ++) {
		    		System.out.println(formsjarfiles[i].getPath());
		    	}
		    }

            ArrayList jarFilesList = new ArrayList();
            for (int i = 0; i < formsjarfiles.length; i++)
                jarFilesList.add(formsjarfiles[i]);

            // The fetchlet jar goes after the Forms jars in the class loader's list.
            jarFilesList.add(fetchletFile);
            
            File[] newArray = new File[jarFilesList.size()];
            jarFilesList.toArray(newArray);
			
			return newArray;
		}
	}
	
	public MetricResult getMetric(Properties request) throws FetchletException {
		DataInputStream ds = null;
		try {
			String emdRoot = request.getProperty(EMD_ROOT);
			debug("root is " + emdRoot);
			if(emdRoot == null) {
				throw new FetchletException("EMD_ROOT is not set.");
			}
			// Static, so these hold the values from the latest call and are what findBestMatch and
			// getJarFiles read.
			FORMS_ROOT = emdRoot + "/jlib/forms/";
			LIB_ROOT = emdRoot + "/sysman/jlib/";
			
			String playbackfile = request.getProperty(PLAYBACK_FILE);
			
			byte[] decodedPlayback = Base64Coder.decode(playbackfile);
			
			// The version is read with readUTF, so the decompressed data must begin with
			// DataOutput's length-prefixed modified UTF-8 string.
			ds = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(decodedPlayback)));
			
			String version = ds.readUTF();
			debug("version is " + version); 
			
			// Replaces the encoded text with the stream positioned just past the version, so the
			// loaded fetchlet reads the rest of the recording from it. The stream is closed in
			// finally once that fetchlet returns.
			request.put(FormsFetchletMain.PLAYBACK_FILE, ds);

			debug("Creating class");
			
			Class FormsFetchletClass = null;
			
			String versionToBeUsed = findBestMatch(version);
			TargetInstallerClassLoader newClassLoader = getClassLoader(versionToBeUsed);
			if(newClassLoader == null) {
				File[] jarFiles = getJarFiles(versionToBeUsed);

				newClassLoader = 
					new TargetInstallerClassLoader(jarFiles, ClassLoader.getSystemClassLoader());

				classLoaders.put(versionToBeUsed, newClassLoader);
			}
			
			if(version.startsWith(VERSION_6I)) {
				FormsFetchletClass = newClassLoader.loadClass("oracle.sysman.forms.playback6i.FormsFetchlet");
			}
			else {
				FormsFetchletClass = newClassLoader.loadClass("oracle.sysman.forms.playback.FormsFetchlet");
			}
			debug("Creating fetchlet");

			Fetchlet formsFetchlet = (Fetchlet)FormsFetchletClass.newInstance();
			
			debug("Calling fetchlet");

			return formsFetchlet.getMetric(request);
		}
		catch(IOException e) {
			e.printStackTrace();
			throw new FetchletException(e);
		}
		catch(ClassNotFoundException e) {
			throw new FetchletException(e);
		}
		catch(InstantiationException e) {
			throw new FetchletException(e);
		}
		catch(IllegalAccessException e) {
			throw new FetchletException(e);
		}
		finally {
			try {
				// ds is still null if the failure came before the stream was opened. The resulting
				// exception is caught and only shown in debug mode.
				ds.close();
			}
			catch(Exception e) {
			    debug(e.toString());
			}
		}
	}

}

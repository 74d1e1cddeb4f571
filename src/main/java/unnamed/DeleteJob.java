/*
 * Queues one delete step for a data file as a job that runs a configured service: DataIndex.delete
 * creates one per delete option set. When run, the job merges the global options with its own
 * option table and passes them to ICSServerDB, after first calling DataIndex.delete for the model
 * named by a "delete_model" option if there is one. jobWriteTo and jobReadFrom store the model,
 * the file and the option table under matching keys.
 */
package unnamed;

import ch.tormelia.io.SerialInputStream;
import ch.tormelia.io.SerialOutputStream;
import ch.tormelia.util.Map;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Delete Job
 */
public class DeleteJob extends Job{
    
    private String model  = "";
    private String file   = "";
    private Hashtable sopt = null;
    
    public DeleteJob(String user, String model, String file, Hashtable sopt) {
        
        // create(user) runs before the fields are set and before setService, so the job base is in
        // place first.
        create(user);
        
        this.file = file;
        this.model = model;
        this.sopt = sopt;

        // check if input exists
        if ( !FileUtil.fileExists(ConfigDB.getPoolDir()+"/"+model+"/"+file) )
        	sopt.put("remote_file","");
        
        // determine destination service
        String service = (String) sopt.get("service");
        setService(service);
        
        setInfo("delete job for "+ model+"/"+file + " (description="+getDescription(sopt)+")");
    }
    public int execute() {
        try {
            //get ICS server
            Hashtable services = getServices();
            Enumeration   e1        = services.keys();
            // Only the first registered service is used; with none, nextElement throws, and the
            // catch below returns -1.
            String        service   = (String) e1.nextElement();
            
            Map options = new Map(100);
            Util.mergeHashtables(options, ConfigDB.getOptions());
            // The job's own options are merged after the global ones, and the fixed delete, model
            // and input keys are set last.
            Util.mergeHashtables(options, sopt);
            options.put("delete", "");
            options.put("model",model);
            options.put("input", file);
            
            // delete index of the given model before running the service
            String delete_model = (String) options.get("delete_model");
            if ( delete_model != null )
            	DataIndex.delete(delete_model,file,getUser());

            return ICSServerDB.executeService(this, service, getUser(), options);
        } catch (Exception e) {
            Log.error("Exception in DeleteJob.execute()",e);
            return -1;
        }
    }

    public void stop() {
        Log.message("stopping delete job "+getId()+" ...");
        // stop running services
        stopAllServices();
        // set job state
        setState(1);
        Log.message("delete job "+getId()+" stopped.");
    }
    
    // persistence
    
    public DeleteJob() {
        
    }
    public void jobWriteTo(SerialOutputStream o) {
        o.write2("model", model);
        o.write2("file", file);
        o.write2("sopt", sopt);
    }
    public void jobReadFrom(SerialInputStream i) {
        String t = "";
        // Tokens are read until "}" or the end of the stream; unknown tokens are ignored.
        while ((t=i.readNextToken()) != null) {
            if (t.compareTo("}") == 0) break;
            if (t.compareTo("model") == 0) {
                this.model = (String) i.read();
                continue;
            }
            if (t.compareTo("file") == 0) {
                this.file = (String) i.read();
                continue;
            }
            if (t.compareTo("sopt") == 0) {
                this.sopt = (Hashtable) i.read();
                continue;
            }
        }
    }
}

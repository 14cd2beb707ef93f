/*
 * Derives the web application's name from where its classes are loaded.
 */
package cht.paas.util;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TomcatPath {

    private String webApps = "webapps";
    private String webINF = "WEB-INF";

    public TomcatPath() {
    }

    public String getClassPath() {

        return this.getClass().getClassLoader().getResource(File.separator).getPath();
    }

    public String getProjectName() {
       
        String classPath = getClassPath();
        
        // Greedy match from "webapps" to "WEB-INF". For ".../webapps/shop/WEB-INF/classes/" it
        // matches "webapps/shop/WEB-INF", and the cut below gives "shop".
        Pattern pattern = Pattern.compile(webApps + ".*" + webINF);
        Matcher matcher = pattern.matcher(classPath);
        String projectName = null;
        while(matcher.find()) {
            projectName = matcher.group();
            // One separator character on each side is also removed; when find matches more than
            // once, the last match wins.
            projectName = projectName.substring(webApps.length()+1, projectName.length()-(webINF.length()+1));
        }
        // With no match, the four-letter string "null" is returned, and it becomes a directory
        // name in CloudLogger.
        if(projectName == null) {
            return "null";
        }
        return projectName;
    }

}

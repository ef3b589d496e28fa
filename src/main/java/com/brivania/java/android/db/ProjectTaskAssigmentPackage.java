/*
 * Builds the request text that reads projects, project tasks and assignments together in one
 * ProjectTaskAssignmentPackage Read. Static flags choose which parts add a return clause, and each
 * clause comes from a fresh rwjsdk object's returnClausePTAssigment(). A static filter string is
 * spliced into the request. All settings are shared static state, so callers set them, build the
 * request, then call resetInitSetting() to go back to the defaults: project clause only and empty
 * filters.
 */
package com.brivania.java.android.db;

import com.brivania.rwjsdk.Project;
import com.brivania.rwjsdk.Projecttask;
import com.brivania.rwjsdk.Projecttaskassign;

public class ProjectTaskAssigmentPackage {
    /**
     * These starting values equal the ones resetInitSetting() restores: only the project clause is
     * requested.
     */
    private static boolean _requestAssigment = false;
    private static boolean _requestProjectTask = false;
    private static boolean _requestProject = true;

    /**
     * Each filter string ends with '>' because generateRequest() appends it directly after
     * method='all' to close the Read start tag.
     */
    private static String _projectTaskFilter = "filter=''>";
    private static String _assigmentFilter = "filter=''>";

    public static void setRequiredProjectTaskAssigment(boolean requestAssigment) {_requestAssigment = requestAssigment;}
    public static void setRequiredProjectTask(boolean requestProjectTask) {_requestProjectTask = requestProjectTask;}
    public static void setRequiredProject(boolean requestProject) {_requestProject = requestProject;}

    public static void setProjectTaskFilter(String projectTaskFilter) {_projectTaskFilter = projectTaskFilter;}
    public static void setAssigmentFilter(String assigmentFilter) {_assigmentFilter = assigmentFilter;}

    /**
     * Joins the clauses in a fixed order (project, task, assignment) inside a <_Return> element. A
     * disabled part adds an empty string.
     */
    public static String returnClause()
    {
        String outputString;
        String projectClause = returnProjectClause();
        String projectTaskClause = returnProjectTaskClause();
        String assigmentClause = returnAssigmentClause();
        outputString = "<_Return>" + projectClause + projectTaskClause + assigmentClause + "</_Return>";
        return outputString;
    }

    private static String returnAssigmentClause()
    {
        String outputString = "";
        if( _requestAssigment ){ Projecttaskassign _assigment = new Projecttaskassign(); outputString = _assigment.returnClausePTAssigment();}
        return outputString;
    }

    private static String returnProjectClause()
    {
        String outputString = "";
        if( _requestProject ){ Project _project = new Project(); outputString = _project.returnClausePTAssigment();}
        return outputString;
    }

    private static String returnProjectTaskClause()
    {
        String outputString = "";
        if( _requestProjectTask ){Projecttask _projectTask = new Projecttask(); outputString = _projectTask.returnClausePTAssigment();}
        return outputString;
    }

    public static void resetInitSetting()
    {
        _requestAssigment = false;
        _requestProjectTask = false;
        _requestProject = true;
        
        _projectTaskFilter = "filter=''>";
        _assigmentFilter = "filter=''>";
    }

    public static String generateRequest()
    {
        // With the defaults this yields "... method='all' filter=''>", followed by the project
        // clause and "</Read>". Any replacement filter must end with '>' to close the start tag.
        String outgoingRequest = "<Read type='ProjectTaskAssignmentPackage' enable_custom='1' respect_module_overrides='ta,te,default' method='all' " + _projectTaskFilter;
        // Same order as returnClause(), but the clauses are appended bare, without the <_Return>
        // wrapper.
        String returnClause = returnProjectClause() + returnProjectTaskClause() + returnAssigmentClause();
        return outgoingRequest + returnClause + "</Read>";
    }
    
}

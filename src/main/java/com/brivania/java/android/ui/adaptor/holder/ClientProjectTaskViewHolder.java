/*
 * Shows client, project and task labels and values in one read-only row. bindViews finds the six
 * text views. initView then reads names, values, visibility and required flags from the field when
 * it is a FormFieldCustomProjectTask; otherwise it uses the terms "Client", "Project" and "Task"
 * with empty values. Required labels get a red " *" suffix, and hidden groups are set to GONE.
 * getFieldName joins the three field names with commas.
 */
package com.brivania.java.android.ui.adaptor.holder;

import android.graphics.Color;
import android.text.Spannable;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.brivania.java.android.R;
import com.brivania.java.android.form.FormField;
import com.brivania.java.android.form.FormFieldCustomProjectTask;
import com.brivania.java.android.ui.adaptor.OAAdapterFactory;

/**
 * @class ClientProjectTaskViewHolder
 * Holder for the client, project and task labels and values.
 * 
 */
public class ClientProjectTaskViewHolder extends BaseHolder {

    private static final long serialVersionUID = 1L;
    ///////////////////////////////////////////////////////////////
    //  FIELDS
    ///////////////////////////////////////////////////////////////   
    /// members
    //it is possible that client/project fields for this instance to be not accessible (visible/re)
    boolean _showCustomerProject = true; ///< flag inticate if customer and project must show
    boolean _showProjectTask = true; ///< flag inticate if project and task must show
    /// widgets
    TextView _customerLabelText; ///< pointer to text of customer label field
    TextView _customerValueText; ///< pointer to value of customer name text field
    TextView _projectLabelText; ///< pointer to text of project label filed
    TextView _projectValueText; ///< pointer to value of project name text field
    TextView _taskLabelText; ///< pointer to text of task label field
    TextView _taskValueText; ///< pointer to value of task name text field
    ///////////////////////////////////////////////////////////////
    //  METHODS
    ///////////////////////////////////////////////////////////////
    /**
     * Constructing an Holder
     * @param formField the field for this item holder
     */
    public ClientProjectTaskViewHolder(FormField formField, boolean showCustomerProj, boolean showProjectTask) {
        super(formField, R.layout.edit_list_client_project_task_view_item);
        this._showCustomerProject = showCustomerProj;
        this._showProjectTask = showProjectTask;
    }
    /**
     * Always returns an empty string; the row's values are written into its own text views by
     * initView.
     */
    public String getValueText() {
        return "";
    }
    @Override
    public void bindViews(View convertView) {
        super.bindViews(convertView);
        ///// get references to the components
        this._customerLabelText = (TextView)convertView.findViewById(R.id.customerLabel);
        this._customerValueText = (TextView)convertView.findViewById(R.id.customerValue);
        this._projectLabelText = (TextView)convertView.findViewById(R.id.projectLabel);
        this._projectValueText = (TextView)convertView.findViewById(R.id.projectValue);
        this._taskLabelText = (TextView)convertView.findViewById(R.id.taskLabel);
        this._taskValueText = (TextView)convertView.findViewById(R.id.taskValue);
    }
    @Override
    public void initView() {
        super.initView();

        String clientTerm = "Client";
        String projectTerm = "Project";
        String taskTerm = "Task";

        String clientValue = "";
        String projectValue = "";
        String taskValue = "";

        boolean isClientRequired = false;
        boolean isProjectRequired = false;
        boolean isTaskRequired = false;

        boolean isClientRequiredByRules = false;
        boolean isProjectRequiredByRules = false;
        boolean isTaskRequiredByRules = false;
        // we must get there all the values and at these adapt the component
        if (this._formField instanceof FormFieldCustomProjectTask) {
            FormFieldCustomProjectTask fieldCPT = (FormFieldCustomProjectTask)this._formField;

            clientTerm = fieldCPT.getDisplayNameForClient();
            clientValue = fieldCPT.getTextValueForClient();
            projectTerm = fieldCPT.getDisplayNameForProject();
            projectValue = fieldCPT.getTextValueForProject();
            taskTerm = fieldCPT.getDisplayNameForTask();
            taskValue = fieldCPT.getTextValueForTask();

            // The client and project pair is shown when either one is visible, and then both
            // labels and both values are set. The task group depends only on task visibility.
            this._showCustomerProject = fieldCPT.isVisibleClient() || fieldCPT.isVisibleProject();
            this._showProjectTask = fieldCPT.isVisibleTask();

            isClientRequired = fieldCPT.isRequiredClient();
            isProjectRequired = fieldCPT.isRequiredProject();
            isTaskRequired = fieldCPT.isRequiredTask();

            isClientRequiredByRules = fieldCPT.isRequiredByFormRulesClient();
            isProjectRequiredByRules = fieldCPT.isRequiredByFormRulesProject();
            isTaskRequiredByRules = fieldCPT.isRequiredByFormRulesTask();
        }

        if (this._showCustomerProject == true) {

            // A label is marked required when either the field's own flag or the form rules
            // require it.
            if (isClientRequired || isClientRequiredByRules) {
                // SPANNABLE makes getText return a Spannable, so the cast below works. If the cast
                // fails, the catch leaves the plain " *" label without colour.
                this._customerLabelText.setText(clientTerm + " *", BufferType.SPANNABLE);
                try {
                    Spannable str = (Spannable) this._customerLabelText.getText();
                    // The span starts after the name and the space, so only the asterisk turns
                    // red. For example, "Client *" has length 8, and the span covers 7 to 8.
                    str.setSpan(new ForegroundColorSpan(Color.RED), clientTerm.length()+1,
                            this._customerLabelText.length(), 0);
                } catch (ClassCastException e) {
                }
            } else
                this._customerLabelText.setText(clientTerm);

            if (isProjectRequired || isProjectRequiredByRules) {
                this._projectLabelText.setText(projectTerm + " *", BufferType.SPANNABLE);
                try {
                    Spannable str = (Spannable) this._projectLabelText.getText();
                    str.setSpan(new ForegroundColorSpan(Color.RED),
                            projectTerm.length() + 1, this._projectLabelText.length(), 0);
                } catch (ClassCastException e) {
                }

            } else
                this._projectLabelText.setText(projectTerm);

        }//if show custProject
        else {
            // GONE takes all four views out of the layout instead of merely hiding them.
            this._customerLabelText.setVisibility(View.GONE);
            this._customerValueText.setVisibility(View.GONE);
            this._projectLabelText.setVisibility(View.GONE);
            this._projectValueText.setVisibility(View.GONE);
        }

        if (this._showProjectTask == true) {
            if (isTaskRequired || isTaskRequiredByRules) {
                this._taskLabelText.setText(taskTerm + " *", BufferType.SPANNABLE);

                try {
                    Spannable str = (Spannable) this._taskLabelText.getText();
                    str.setSpan(new ForegroundColorSpan(Color.RED), taskTerm.length()+1,
                            this._taskLabelText.length(), 0);
                } catch (ClassCastException e) {
                }
            } else
                this._taskLabelText.setText(taskTerm);
        }//if show projTask
        else {
            this._taskLabelText.setVisibility(View.GONE);
            this._taskValueText.setVisibility(View.GONE);
        }

        // Values are written only for groups that are shown, and a null value becomes an empty
        // string.
        if (this._showCustomerProject == true) {
            if (clientValue != null)
                this._customerValueText.setText(clientValue);
            else
                this._customerValueText.setText("");
        }

        if (this._showCustomerProject == true) {
            if (projectValue != null)
                this._projectValueText.setText(projectValue);
            else
                this._projectValueText.setText("");
        }

        if (this._showProjectTask == true) {
            if (taskValue != null)
                this._taskValueText.setText(taskValue);
            else
                this._taskValueText.setText("");
        }
    }

    @Override
    public void updateView() {
    }

    /**
     * Retrieve the field name
     * @return the field name
     */
    public String getFieldName() {
        // A null field or a field of another type leaves all three names empty, so the result is
        // ",,".
        String clientFieldName = "";
        String projectFieldName = "";
        String taskFieldName = "";

        if (this._formField != null) {
            if (this._formField instanceof FormFieldCustomProjectTask) {
                FormFieldCustomProjectTask fieldCPT = (FormFieldCustomProjectTask)this._formField;
                clientFieldName = fieldCPT.getFieldNameForClient();
                projectFieldName = fieldCPT.getFieldNameForProject();
                taskFieldName = fieldCPT.getFieldNameForTask();
            }
        }

        // Names "c", "p" and "t" give "c,p,t"; the char commas append as text because the left
        // operand is a String.
        return clientFieldName + ',' + projectFieldName + ',' + taskFieldName;
    }

    public int getItemViewType() {
        return OAAdapterFactory.ITEM_LIST_EDIT_CLIENT_PROJECT_TASK;
    }
}

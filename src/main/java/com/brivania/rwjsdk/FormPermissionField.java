/*
 * Holds one form field's permissions, namely read-only, hidden, required, a default value and a
 * save-and-create setting, parsed from XML. Each boolean has a String setter, which the reflective
 * parse finds as set<Tag>(String), and a boolean overload for code.
 */
package com.brivania.rwjsdk;

import org.xmlpull.v1.XmlPullParser;

public class FormPermissionField extends Entity
{
    @Override
    protected void initExternalHandlers()
    {

    }
    public FormPermissionField(XmlPullParser xpp, OAParser parser)
    {
        super(xpp,parser);
    }

    private String form_name;

    private String field_name;

    private boolean readonly;

    private boolean hidden;

    private boolean required;

    private String default_value;

    private String save_and_create;

    public String getForm_name()
    {
        return form_name;
    }

    public void setForm_name(String form_name)
    {
        this.form_name = form_name;
    }

    public String getField_name()
    {
        return field_name;
    }

    public void setField_name(String field_name)
    {
        this.field_name = field_name;
    }

    public boolean getReadonly()
    {
        return readonly;
    }

    public void setReadonly(String readonly)
    {
        // Only exactly "1" yields true; null, "0" or "true" give false, and equals on the literal
        // never throws on null.
        this.readonly = "1".equals(readonly);
    }
    
    /**
     * Entity's parser looks up the String overload only, so this one is reached only from code.
     */
    public void setReadonly(boolean readonly)
    {
        this.readonly = readonly;
    }

    public boolean getHidden()
    {
        return hidden;
    }

    public void setHidden(String hidden)
    {
        this.hidden = "1".equals(hidden);
    }
    
    public void setHidden(boolean hidden)
    {
        this.hidden = hidden;
    }
    
    public boolean getRequired()
    {
        return required;
    }

    public void setRequired(String required)
    {
        this.required = "1".equals(required);
    }
    
    public void setRequired(boolean required)
    {
        this.required = required;
    }
    
    public String getDefault_value()
    {
        return default_value;
    }

    public void setDefault_value(String default_value)
    {
        this.default_value = default_value;
    }

    public String getSave_and_create()
    {
        return save_and_create;
    }

    /**
     * Kept as raw text, unlike the three flags above.
     */
    public void setSave_and_create(String save_and_create)
    {
        this.save_and_create = save_and_create;
    }
}

// Stand-in for JIRA's API: only what the plugin calls.
package com.atlassian.jira.issue;

import com.atlassian.jira.issue.fields.CustomField;
import java.util.Collection;
import java.util.List;

public interface CustomFieldManager {
    CustomField getCustomFieldObject(Long id);

    CustomField getCustomFieldObjectByName(String name);

    Collection<CustomField> getCustomFieldObjectsByName(String name);

    List<CustomField> getCustomFieldObjects();
}

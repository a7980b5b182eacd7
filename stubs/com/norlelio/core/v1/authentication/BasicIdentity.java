// Stand-in for the platform's API (the program that loads this plug-in isn't here).
package com.norlelio.core.v1.authentication;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.json.simple.JSONValue;

public class BasicIdentity implements Identity {

    private final String uniqueId;
    private String name;
    private Set<String> groupNames = new HashSet<String>();
    private final Map<String,String> properties = new LinkedHashMap<String,String>();

    public BasicIdentity(String uniqueId) {
        this.uniqueId = uniqueId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setGroupNames(Set<String> groupNames) {
        this.groupNames = groupNames;
    }

    public void setProperty(String name, String value) {
        this.properties.put(name, value);
    }

    public String toJsonString() {
        Map<String,Object> json = new LinkedHashMap<String,Object>();
        json.put("uniqueId", uniqueId);
        json.put("name", name);
        json.put("groupNames", new ArrayList<String>(new TreeSet<String>(groupNames)));
        json.put("properties", properties);
        return JSONValue.toJSONString(json);
    }
}

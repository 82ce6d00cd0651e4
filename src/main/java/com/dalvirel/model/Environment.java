/*
 * Holds an id and name pair that Gson fills from JSON, both kept as strings.
 */
package com.dalvirel.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class Environment {
    @Expose
    @SerializedName("id")
    public String id;
    @Expose
    @SerializedName("name")
    public String name;
}

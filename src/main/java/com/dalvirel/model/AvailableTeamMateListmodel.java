package com.dalvirel.model;

/**
 * Row model for the team-mate list of a shift swap. Both fields are null until set.
 */
public class AvailableTeamMateListmodel {

    private String teamMateId, teamMateName;

    public String getTeamMateId() {
        return teamMateId;
    }

    public void setTeamMateId(String teamMateId) {
        this.teamMateId = teamMateId;
    }

    public String getTeamMateName() {
        return teamMateName;
    }

    public void setTeamMateName(String teamMateName) {
        this.teamMateName = teamMateName;
    }
}

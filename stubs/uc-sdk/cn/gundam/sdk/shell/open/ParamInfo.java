/* Stand-in for the UC game SDK (sign-in and billing), which no registry serves: compiled with the main code, left out of the jar. */
package cn.gundam.sdk.shell.open;

public class ParamInfo {
    private int cpId;
    private int gameId;
    private int serverId;
    private UCOrientation orientation;

    public int getCpId() {
        return cpId;
    }

    public void setCpId(int cpId) {
        this.cpId = cpId;
    }

    public int getGameId() {
        return gameId;
    }

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public void setOrientation(UCOrientation orientation) {
        this.orientation = orientation;
    }
}

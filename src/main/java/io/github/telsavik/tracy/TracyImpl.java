/*
 * Filters Tracy zone calls by a process-wide side (client, server or all). Each wrapper forwards
 * to the matching safe Tracy method only when the requested side overlaps CurrentSide; otherwise
 * it returns NULL or does nothing. CurrentSide is a plain static shared by all threads. The
 * overloads without a side pass CurrentSide itself, which always matches.
 */
package io.github.telsavik.tracy;

public class TracyImpl extends Tracy{
    private static Side CurrentSide = Side.ALL;
    public static void setSize(Side side){
        CurrentSide = side;
    }
    public static void setClient(){
        CurrentSide = Side.CLIENT;
    }
    public static void setServer(){
        CurrentSide = Side.SERVER;
    }
    public static void setAll(){
        CurrentSide = Side.ALL;
    }

    public static ZoneContext zoneBeginSide(Side side, long sourceLocation, int active)
    {
        if(!isCurrentSide(side) ){
            return NULL;
        }
        return Tracy.zoneBeginSafe(sourceLocation, active);
    }

    public static void zoneEndSide(Side side, ZoneContext zoneContext)
    {
        if(!isCurrentSide(side) ){
            return;
        }
        Tracy.zoneEndSafe(zoneContext);
    }

    public static ZoneContext zonePush(long sourceLocation, int active)
    {
        return zonePush(CurrentSide, sourceLocation, active);
    }

    public static ZoneContext zonePush(Side side, long sourceLocation, int active)
    {
        if(!isCurrentSide(side) ){
            return NULL;
        }
        return Tracy.zoneSafePush(sourceLocation, active);
    }

    /**
     * A skipped push leaves nothing on the per-thread stack. Popping with a different side than
     * the push can therefore end an outer zone.
     */
    public static void zonePop()
    {
        zonePop(CurrentSide);
    }

    public static void zonePop(Side side)
    {
        if(!isCurrentSide(side) ){
            return;
        }
        Tracy.zoneSafePop();
    }

    public static boolean isCurrentSide(Side side)
    {
        // Two sides overlap when both allow client or both allow server. For example, a current
        // SERVER with a requested ALL passes, while a current SERVER with a requested CLIENT
        // fails.
        return (CurrentSide.isClient && side.isClient ) || (CurrentSide.isServer && side.isServer );
    }

    public enum Side {
        CLIENT(true, false),
        SERVER(false, true),
        ALL(true, true);
        public final boolean isClient;
        public final boolean isServer;

        Side(boolean isClient, boolean isServer){
            this.isServer = isServer;
            this.isClient = isClient;
        }
    }
}

package gts.pirate.full.cn.all.wdj;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}

package kr.co.fendarix.kyocharo;

public interface ActivityReloadable {
    /**
     * Activity reload
     *
     * @return void
     */
    void reloadActivity();
}

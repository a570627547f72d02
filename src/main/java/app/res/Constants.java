package app.res;

/**
 * Groups the holders under one name, as in Constants.DrawableRes.accountType1Icon.
 */
public abstract class Constants {
    /**
     * The nested holders only inherit; every id comes from the parent class.
     */
    public abstract static class DrawableRes extends app.res.DrawableRes {
    }

    public abstract static class ResourceIds2 extends app.res.ResourceIds2 {
    }
}

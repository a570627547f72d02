package app.util;

public class AppUtils {
}

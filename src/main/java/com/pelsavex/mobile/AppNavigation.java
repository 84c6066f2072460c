/*
 * Classifies paths in the /member and /admin areas by regex as dashboard root, login page or other
 * signed-in page, and maps a path to its area's dashboard; null never matches.
 */
package com.pelsavex.mobile;

final class AppNavigation {
  private AppNavigation() {
  }

  static boolean dashboard(String path) {
    return path != null && path.matches("^/(member|admin)(/|/dashboard/?)?$");
  }

  static boolean signedInPath(String path) {
    return path != null
        && path.matches("^/(member|admin)(/.*)?$")
        && !loginPage(path);
  }

  static boolean loginPage(String path) {
    return path != null && path.matches("^/(member|admin)/login/?$");
  }

  static String dashboardFor(String path) {
    return path != null && path.startsWith("/admin") ? "/admin" : "/member";
  }
}

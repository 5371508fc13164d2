/*
 * Checks that a downloaded APK is a strictly newer build of the installed package and is signed by
 * the same certificates. verify rejects a version that does not increase, then uses read to load
 * package info for the installed app (null file) or for the archive, each time confirming the
 * package name and exact version code. signers extracts each side's signer list, falling back to
 * the legacy signatures field when signing info is incomplete, and certificates turns each list
 * into a set so order does not matter. Every failure throws, so a normal return means the update
 * may proceed.
 */
package cn.melroren.roomassistant;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public final class ApkUpdateIdentity {

    private ApkUpdateIdentity() {
    }

    /**
     * Example: current 41 with candidate 41 throws at once; candidate 42, when both reads confirm
     * those version codes, goes on to the signature comparison.
     */
    public static void verify(
            PackageManager packageManager,
            String packageName,
            File newApk,
            long currentVersion,
            long candidateVersion
    ) throws Exception {
        if (candidateVersion <= currentVersion) {
            throw new Exception("安装包版本不符，已停止更新");
        }
        // API 28 and later can report signing certificates; older releases only fill the legacy
        // signatures field.
        int flags = Build.VERSION.SDK_INT >= 28
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo current = read(
                packageManager, packageName, null, flags, currentVersion);
        PackageInfo candidate = read(
                packageManager, packageName, newApk, flags, candidateVersion);
        Set<String> currentCertificates =
                certificates(signers(packageManager, packageName, null,
                        current, currentVersion));
        Set<String> candidateCertificates =
                certificates(signers(packageManager, packageName, newApk,
                        candidate, candidateVersion));
        // Set equality means an extra or missing signer on either side stops the update.
        if (!currentCertificates.equals(candidateCertificates)) {
            throw new Exception("安装包签名不符，已停止更新");
        }
    }

    /**
     * A null apk reads the installed package, otherwise the archive at that path is parsed; the
     * version is checked again so the info matches the versions verify was given.
     */
    private static PackageInfo read(
            PackageManager packageManager,
            String packageName,
            File apk,
            int flags,
            long expectedVersion
    ) throws Exception {
        PackageInfo info = apk == null
                ? packageManager.getPackageInfo(packageName, flags)
                : packageManager.getPackageArchiveInfo(
                        apk.getAbsolutePath(), flags);
        if (info == null || !packageName.equals(info.packageName)
                || code(info) != expectedVersion) {
            throw new Exception("安装包身份或版本不符");
        }
        return info;
    }

    /**
     * On API 28+ the long version code is used; older releases only expose the int versionCode.
     */
    private static long code(PackageInfo info) {
        return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() :
                info.versionCode;
    }

    @SuppressWarnings("deprecation")
    private static Signature[] signers(
            PackageManager packageManager,
            String packageName,
            File apk,
            PackageInfo info,
            long expectedVersion
    ) throws Exception {
        // On API 28+, signingInfo's content signers are used when complete; otherwise the package
        // is read again with GET_SIGNATURES and the legacy field is checked below, which is also
        // the only path before API 28.
        if (Build.VERSION.SDK_INT >= 28) {
            Signature[] signers = info.signingInfo == null ? null :
                    info.signingInfo.getApkContentsSigners();
            if (complete(signers)) {
                return signers;
            }
            info = read(packageManager, packageName, apk,
                    PackageManager.GET_SIGNATURES, expectedVersion);
        }
        if (!complete(info.signatures)) {
            throw new Exception("系统未返回应用签名，请手动下载新版覆盖安装");
        }
        return info.signatures;
    }

    /**
     * A signer array counts as complete only when it is non-empty and no entry is null or has an
     * empty character form.
     */
    private static boolean complete(Signature[] signers) {
        if (signers == null || signers.length == 0) {
            return false;
        }
        for (Signature signer : signers) {
            if (signer == null || signer.toCharsString().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private static Set<String> certificates(Signature[] signers)
            throws Exception {
        Set<String> result = new HashSet<>();
        for (Signature signer : signers) {
            // A duplicate signer throws instead of collapsing, so the set size always equals the
            // signer count.
            if (!result.add(signer.toCharsString())) {
                throw new Exception("安装包签名信息无效");
            }
        }
        return result;
    }
}

package com.ralrero.filedownloader;

/**
 * The plugin's own subclass of androidx's FileProvider, so that its manifest entry (authority
 * "<package>.cordova.plugin.filedownloader.provider", paths from @xml/file_downloader_plugin_paths)
 * does not clash with another library's entry for androidx's class.
 */
public class FileProvider extends androidx.core.content.FileProvider {
}

package com.ralrero.filedownloader;
public class FileProvider extends androidx.core.content.FileProvider {}

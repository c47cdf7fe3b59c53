package ru.torrazo.launcher.pack

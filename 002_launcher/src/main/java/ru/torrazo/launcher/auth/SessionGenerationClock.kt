package ru.torrazo.launcher.auth

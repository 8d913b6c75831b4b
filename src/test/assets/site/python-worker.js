importScripts("https://cdn.jsdelivr.net/pyodide/v0.27.7/full/pyodide.js");

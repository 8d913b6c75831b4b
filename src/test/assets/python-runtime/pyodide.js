self.loadPyodide = () => null;

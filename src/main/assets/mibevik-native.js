// The page's half of NativeBridge: same-origin fetches of /api/ go through MibeVikNative, which
// answers through window.mibevikAndroidComplete(id, {status, headers, body}). Exports go to
// MibeVikNative.save as base64.
(() => {
  const bridge = window.MibeVikNative;
  if (!bridge) return;
  const token = window.mibevikCapability;
  const pending = new Map();
  const pageFetch = window.fetch.bind(window);

  window.mibevikAndroidComplete = (id, reply) => {
    const call = pending.get(id);
    if (!call) return;
    pending.delete(id);
    // 204 and 205 replies carry no body.
    const body = reply.status === 204 || reply.status === 205 ? null : reply.body;
    call.resolve(new Response(body, {status: reply.status, headers: reply.headers}));
  };

  window.fetch = async (input, init) => {
    const request = new Request(input, init);
    const url = new URL(request.url);
    if (url.origin !== location.origin || !url.pathname.startsWith("/api/")) {
      return pageFetch(input, init);
    }
    const id = Array.from(crypto.getRandomValues(new Uint8Array(12)),
        b => b.toString(16).padStart(2, "0")).join("");
    const body = request.method === "GET" || request.method === "HEAD" ? "" : await request.text();
    return new Promise((resolve, reject) => {
      if (request.signal.aborted) {
        reject(new DOMException("Aborted", "AbortError"));
        return;
      }
      pending.set(id, {resolve});
      if (!bridge.request(token, id, url.pathname + url.search, request.method, body)) {
        pending.delete(id);
        reject(new TypeError("Запрос отклонён."));
        return;
      }
      request.signal.addEventListener("abort", () => {
        if (pending.delete(id)) {
          bridge.cancel(token, id);
          reject(new DOMException("Aborted", "AbortError"));
        }
      });
    });
  };

  // Saves text or a Blob under the given name through the document picker.
  window.mibevikSave = async (name, content) => {
    const bytes = new Uint8Array(await new Blob([content]).arrayBuffer());
    let binary = "";
    for (let i = 0; i < bytes.length; i += 0x8000) {
      binary += String.fromCharCode(...bytes.subarray(i, i + 0x8000));
    }
    return bridge.save(token, name, btoa(binary));
  };
})();

/*
 * Builds a week of heat-map entries for each report object of type DHIPC_HM, seven day-by-day
 * pairs that point either at an archived map time or at the day start. setObiekty first swaps
 * objects of other types for a linked DHIPC_HM found through the server's object configuration,
 * and ustawianiaZREST sets the range. genetareData then asks zrobMapeDlaObiektu once per object
 * per day, and that method queries the first Archiwum receiver and deletes surplus archive entries
 * for that day as it goes.
 */
package pl.garnetra.system.modul.raporty;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.simple.JSONObject;

import pl.zensalia.lib.ByteOS;
import pl.garnetra.KonfOb;
import pl.garnetra.Uzytkownik;
import pl.garnetra.agent.ObjectManager;
import pl.garnetra.object.BaseObject;
import pl.garnetra.object.FileObj;
import pl.garnetra.object.SZOBObj;
import pl.garnetra.object.SZOBObjReq;
import pl.garnetra.object.SZOBObjRes;
import pl.garnetra.object.SZOBValue;
import pl.garnetra.serwer.SerwerSystemu;
import pl.garnetra.system.Archiwum;
import pl.garnetra.system.event.EventDistributor;
import pl.garnetra.system.modul.Raporty;

public class MapaCiepla extends Raport
{
    /**
     * Requested range; genetareData reads only from, as the start of the seven days.
     */
    private final SZOBObjReq zakres = new SZOBObjReq();

    public MapaCiepla()
    {
    }

    /**
     * Sets the module and system in one step; Raport.getRaport reaches the no-argument constructor
     * through reflection instead.
     */
    public MapaCiepla(Raporty modul, Object system)
    {
        this.modul = modul;
        this.system = system;
    }

    public void ustawianiaZREST(JSONObject reqObj)
    {
        try
        {
            // A missing key fails on toString and a non-numeric value fails in parseLong; either
            // way the catch below falls back to the one second before now.
            zakres.from = Long.parseLong(reqObj.get("from").toString());
            zakres.to = Long.parseLong(reqObj.get("to").toString());
        }
        catch (Exception E)
        {
            zakres.to = System.currentTimeMillis();
            zakres.from = zakres.to - 1_000L;
        }
        // Runs in both paths, so the fallback range is also passed to Raporty.graniceZakresu with
        // the week field.
        Raporty.graniceZakresu(zakres, Calendar.WEEK_OF_YEAR);
    }

    public List<List<long[]>> genetareData() throws Exception
    {
        int L = objs.size();
        List<List<long[]>> lista = new ArrayList<>(L);
        Calendar kal = Calendar.getInstance();
        for(int i = 0; i < L; i++)
        {
            KonfOb obj = objs.get(i);
            // A non-heat-map object still gets an entry, an immutable empty list, so index i of
            // the result always matches index i of objs.
            if(!"DHIPC_HM".equals(obj.type))
            {
                lista.add(Collections.EMPTY_LIST);
                continue;
            }
            // Each object restarts at zakres.from; stepping by DAY_OF_YEAR follows calendar days
            // across daylight-saving changes, which a fixed 86,400,000 ms step would not.
            kal.setTimeInMillis(zakres.from);
            List<long[]> listaDlaObiektu = new ArrayList<>(7);
            for(int d = 0; d < 7; d++)
            {
                long[] mapa = new long[2];
                long t = kal.getTimeInMillis();
                mapa[0] = zrobMapeDlaObiektu(obj.nr, t);
                // Zero from the lookup means no map, and the pair becomes {day start, 0}; a second
                // element of 0 therefore marks a missing day, otherwise the pair is {map time,
                // object number}.
                if(mapa[0] == 0L)
                {
                    mapa[0] = t;
                    mapa[1] = 0L;
                }
                else
                    mapa[1] = obj.nr;
                listaDlaObiektu.add(mapa);
                kal.add(Calendar.DAY_OF_YEAR, 1);
            }
            lista.add(listaDlaObiektu);
        }
        return lista;
    }

    /**
     * Szuka mapy ciepła dla obiektu nrob dla dnia t.
     * Jeśli nie ma mapy na dany dzień to zwraca 0;
     * Usuwa dodatkowe obrazy dla tego samego dnia
     */
    private long zrobMapeDlaObiektu(int nrob, long t) throws Exception
    {
        // Bounds of the day that contains t, narrowed to this object before querying the first
        // Archiwum receiver.
        SZOBObjReq req = Raporty.graniceOkresu(t, Calendar.DAY_OF_YEAR);
        EventDistributor ed = (EventDistributor)system;
        Archiwum bd = (Archiwum)ed.getReceiver(Archiwum.class).get(0);
        req.nrob = nrob;
        SZOBObjRes res = bd.pobierz(req);
        if(res.values.isEmpty())
            return 0L;
        // A single entry is returned without checking that it holds a FileObj.
        if(res.values.size() == 1)
            return res.values.get(0).time;
        int L = res.values.size();
        // Scans backward from the last entry, and the pre-decrement leaves i on the newest
        // FileObj. Trace with L = 3 where only entry 0 is a FileObj: i goes 2, 1, 0 and stops at
        // 0; if entry 0 were not a FileObj either, the body sees i == 0 and returns 0.
        int i = L;
        while(i > 0 && !(res.values.get(--i).getValue() instanceof FileObj))
        {
            if(i == 0)
                return 0L;
        }
        SZOBValue mapaV = res.values.get(i);
        // Every other entry for this object on that day is deleted by its time, leaving only the
        // chosen map.
        for (int v = 0; v < L; v++)
        {
            if(v == i)
                continue;
            SZOBObj sO = new SZOBObj(nrob);
            sO.time = res.values.get(v).time;
            bd.usun(sO);
        }
        return mapaV.time;
    }

    @Override
    public void setObiekty(List<KonfOb> V)
    {
        // The result keeps the input's size and order; an object with no linked HM is kept as is,
        // and genetareData later gives it an empty list.
        int L = V.size();
        objs = new ArrayList<>(L);
        for(int i = 0; i < L; i++)
        {
            KonfOb konf = V.get(i);
            if("DHIPC_HM".equals(konf.type))
                objs.add(konf);
            else
            {
                System.out.println(konf.name + " jest złego typu. Szukam powiazanego DHIPC_HM");
                KonfOb powiazanaHM = znajdzPowiazanaHM(konf);
                if(powiazanaHM != null)
                {
                    System.out.println("Jest powiazany HM: " + powiazanaHM.name);
                    objs.add(powiazanaHM);
                }
                else
                {
                    System.out.println("Nie znalezoiono HM");
                    objs.add(konf);
                }
            }
        }
    }

    @Override
    public BaseObject generate(Uzytkownik uzy)
    {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public static void main(String[] args) throws IOException
    {
        Path plik = Paths.get("headmap.png");
        StringWriter str = new StringWriter();
        ByteOS byteOS = new ByteOS();
        // Bytes go through the Base64 encoder into byteOS; closing the encoder writes the final
        // partial group and padding, so it must happen before the buffer is read.
        OutputStream encoder = Base64.getEncoder().wrap(byteOS);
        byte[] buf = new byte[1024];
        int n;
        try (InputStream fis = Files.newInputStream(plik))
        {
            while ((n = fis.read(buf)) > 0)
            {
                encoder.write(buf, 0, n);
            }
        }
        encoder.close();
        System.out.println("base64:" + new String(byteOS.getBuf()));

    }

    private KonfOb znajdzPowiazanaHM(KonfOb konf)
    {
        ObjectManager om = SerwerSystemu.instance.objMan;
        if(konf.obiekty != null)
        {
            // asIntBuffer views only the bytes from the current position, so rewinding first makes
            // the scan start at the first stored object number; the first linked DHIPC_HM in
            // stored order is returned.
            konf.obiekty.rewind();
            IntBuffer ib = konf.obiekty.asIntBuffer();
            while (ib.hasRemaining())
            {
                int nrob = ib.get();
                KonfOb konfP = om.ObjConfig.get(nrob);
                if (konfP != null && konfP.type.equals("DHIPC_HM"))
                    return konfP;
            }
        }
        return null;
    }

}

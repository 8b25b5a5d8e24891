/*
 * Supplies fixed, in-memory marketplace data: category names, the sub-services under each
 * category, service radius choices and three sample providers. All values are read-only lists and
 * maps built once, when the object is first accessed, and nothing here reads from or writes to
 * Firestore.
 */
package com.teldedex.app.data

import com.teldedex.app.model.ServiceProvider

object MarketplaceRepository {
    /**
     * The first entry has no key in categoryDetails, so looking it up there returns null; every
     * other entry has a matching key.
     */
    val categories = listOf("Semua", "Rumah Tangga", "Perbaikan", "Tenaga", "Pendamping", "Transportasi", "Belajar & UMKM")
    /**
     * Keys must match the text in categories exactly, including the "&" in the last key, and each
     * list keeps its items in the order written.
     */
    val categoryDetails = mapOf(
        "Rumah Tangga" to listOf("Bersih Rumah", "Laundry", "Setrika", "Memasak", "Cuci Kamar Mandi", "Cuci Sofa", "Cuci Kasur", "Cuci Karpet", "Rapikan Gudang", "Bersih Halaman"),
        "Perbaikan" to listOf("Cuci AC", "Servis AC", "Listrik Ringan", "Perbaikan Saluran Air", "Pasang Lampu", "Pasang TV", "Pasang Gorden", "Rakit Furnitur", "Cat Rumah Ringan", "Perbaikan Pintu dan Jendela"),
        "Tenaga" to listOf("Angkat Barang", "Pindahan", "Bongkar Muat", "Helper Harian", "Helper Acara", "Packing Barang", "Sortir Barang", "Jasa Antre"),
        "Pendamping" to listOf("Baby Sitter Harian", "Pendamping Lansia", "Pendamping Rumah Sakit", "Temani Anak Belajar", "Pendamping Disabilitas"),
        "Transportasi" to listOf("Supir Harian", "Supir Perjalanan", "Kurir Barang", "Antar Dokumen", "Jemput Barang", "Belanja Titipan"),
        "Belajar & UMKM" to listOf("Guru Les SD", "Guru Les SMP", "Guru Les SMA", "Guru Mengaji", "Bahasa Inggris", "Admin Online Shop", "Packing Pesanan", "Input Data", "Live Seller", "Foto Produk", "Editing Video", "Desain Poster")
    )
    /**
     * Mixes distance labels with area names, so entries are display strings rather than parseable
     * numbers; the providers' serviceRadius values "5 km" and "3 km" are among them.
     */
    val radiuses = listOf("500 m", "1 km", "3 km", "5 km", "10 km", "Kecamatan", "Kelurahan")

    /**
     * All fields are preformatted strings except completedJobs, the coordinates and verified.
     * Distance uses a comma decimal ("1,2 km") while rating uses a dot ("4.9"). Only the first
     * provider's category appears in categories; the others use "Pendidikan" and "Teknologi",
     * which are not in that list.
     */
    val providers = listOf(
        ServiceProvider(
            id = "budi",
            name = "Budi Santoso",
            category = "Rumah Tangga",
            skill = "Pasang TV, instal CCTV, listrik ringan",
            distance = "1,2 km",
            rating = "4.9",
            completedJobs = 78,
            price = "Rp75.000",
            verified = true,
            schedule = "Senin-Sabtu, 18.00-22.00",
            phone = "6281234567890",
            serviceRadius = "5 km",
            description = "Menerima pemasangan TV dinding, CCTV rumahan, stop kontak, dan pengecekan listrik ringan.",
            location = "Komplek Melati Indah",
            latitude = -6.2,
            longitude = 106.8167
        ),
        ServiceProvider(
            id = "siti",
            name = "Siti Aminah",
            category = "Pendidikan",
            skill = "Guru matematika SD-SMP",
            distance = "850 m",
            rating = "4.8",
            completedJobs = 43,
            price = "Rp60.000/jam",
            verified = true,
            schedule = "Selasa-Jumat, 16.00-20.00",
            phone = "6281234567891",
            serviceRadius = "3 km",
            description = "Les matematika privat untuk SD dan SMP. Bisa datang ke rumah sekitar area layanan.",
            location = "Jl. Kenanga 2",
            latitude = -6.203,
            longitude = 106.8185
        ),
        ServiceProvider(
            id = "raka",
            name = "Raka Pratama",
            category = "Teknologi",
            skill = "Instal printer, WiFi, Excel",
            distance = "2,4 km",
            rating = "4.7",
            completedJobs = 29,
            price = "Rp50.000",
            verified = false,
            schedule = "Setiap hari, 19.00-22.00",
            phone = "6281234567892",
            serviceRadius = "5 km",
            description = "Bantu instal printer, setting WiFi rumah, dan belajar Excel dasar untuk kerja harian.",
            location = "Cluster Anggrek",
            latitude = -6.216,
            longitude = 106.828
        )
    )
}
